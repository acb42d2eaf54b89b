/*
 * Ties the shared player screen to one playlist and supplies its track info. Playlist calls go to
 * the static methods of Audioplayer_1609387154_efd9eabbed_PlaylistManager. The track info
 * factories each build a new helper around this activity and, where given, the item. The info
 * fields and showTrackInfo are package-private and only cleared in this class, so trackInfoText
 * reports what other code in the package stored, with a year field where sibling screens carry a
 * genre.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Intent;

public class Audioplayer_1609387154_efd9eabbed extends AudioplayerActivity {

    String lastTrackError;
    /**
     * Null until assigned elsewhere; trackInfoText reads them in this order, so infoYear takes the
     * fourth place that the sibling screens give to genre.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean showTrackInfo;

    @Override
    String actionPrefix() {
        return Audioplayer_1609387154_efd9eabbed_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1609387154_efd9eabbed_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609387154_efd9eabbed_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609387154_efd9eabbed_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609387154_efd9eabbed_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audioplayer_1609387154_efd9eabbed_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int[] playlistResources() {
        return new int[]{R.string.playlist_id_1609387154_efd9eabbed, R.string.playlist_name_1609387154_efd9eabbed, R.string.playlist_file_1609387154_efd9eabbed,
                R.array.playlist_files_1609387154_efd9eabbed, R.array.playlist_titles_1609387154_efd9eabbed,
                R.array.playlist_descriptions_1609387154_efd9eabbed, R.array.playlist_track_types_1609387154_efd9eabbed};
    }

    /**
     * Always true, so this screen always offers track info.
     */
    @Override
    boolean hasTrackInfo() {
        return true;
    }

    /**
     * One new listener per call, holding the given item.
     */
    @Override
    TrackEvents.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1609387154_efd9eabbed$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1609387154_efd9eabbed$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audioplayer_1609387154_efd9eabbed$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1609387154_efd9eabbed$19(this);
    }

    /**
     * Backed by showTrackInfo, which this class only ever sets to false.
     */
    @Override
    boolean isShowingTrackInfo() {
        return showTrackInfo;
    }

    @Override
    void clearShowingTrackInfo() {
        showTrackInfo = false;
    }

    /**
     * Always six values, title first and infoPath last, passed even when some are null.
     */
    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }
}
