/*
 * Ties the shared player screen to one playlist and exposes track info for its items. Playlist
 * calls forward to the static methods of Audioplayer_1609386712_d3ec8a44f6_PlaylistManager. The
 * track info factories each return a new helper bound to this activity and, where given, the item.
 * The info fields and infoLoaded are package-private and only cleared here, so trackInfoText
 * reports the values other code in the package last put there.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Intent;

public class Audioplayer_1609386712_d3ec8a44f6 extends AudioplayerActivity {

    String errorMessage;
    /**
     * Each is null until assigned outside this class; trackInfoText emits them in this order, with
     * itemPath last.
     */
    String itemName, artist, album, genre, comment, itemPath;
    boolean infoLoaded;

    @Override
    String actionPrefix() {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int[] playlistResources() {
        return new int[]{R.string.playlist_id_1609386712_d3ec8a44f6, R.string.playlist_name_1609386712_d3ec8a44f6, R.string.playlist_file_1609386712_d3ec8a44f6,
                R.array.playlist_files_1609386712_d3ec8a44f6, R.array.playlist_titles_1609386712_d3ec8a44f6,
                R.array.playlist_descriptions_1609386712_d3ec8a44f6, R.array.playlist_track_types_1609386712_d3ec8a44f6};
    }

    /**
     * Constant true: this screen always provides the track info methods.
     */
    @Override
    boolean hasTrackInfo() {
        return true;
    }

    /**
     * Builds a new listener for every call, bound to that item.
     */
    @Override
    TrackEvents.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1609386712_d3ec8a44f6$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1609386712_d3ec8a44f6$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audioplayer_1609386712_d3ec8a44f6$18(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1609386712_d3ec8a44f6$19(this);
    }

    /**
     * isShowingTrackInfo is backed by infoLoaded here; the two are the same flag.
     */
    @Override
    boolean isShowingTrackInfo() {
        return infoLoaded;
    }

    /**
     * Clears infoLoaded; this class only ever sets it to false.
     */
    @Override
    void clearShowingTrackInfo() {
        infoLoaded = false;
    }

    /**
     * Six values in a fixed order, the item name first and itemPath last, passed even when some
     * are null.
     */
    @Override
    String trackInfoText() {
        return lines(itemName, artist, album, genre, comment, itemPath);
    }
}
