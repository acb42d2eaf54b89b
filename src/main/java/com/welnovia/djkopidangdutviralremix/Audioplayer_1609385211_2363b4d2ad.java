/*
 * Ties the shared player screen to one playlist and adds a track info view. Playlist calls forward
 * to the static methods of Audioplayer_1609385211_2363b4d2ad_PlaylistManager. For track info, each
 * factory method returns a new helper object bound to this activity and, where one is given, the
 * track. This class never fills the dialog fields or sets showingTrackInfo to true, so they hold
 * whatever other code in the package stores, and trackInfoText joins the six fields as they stand.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Intent;

public class Audioplayer_1609385211_2363b4d2ad extends AudioplayerActivity {

    String trackErrorMessage;
    /**
     * Default to null until set from outside this class; trackInfoText reads them in the order
     * declared here.
     */
    String dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription;
    boolean showingTrackInfo;

    @Override
    String actionPrefix() {
        return Audioplayer_1609385211_2363b4d2ad_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1609385211_2363b4d2ad_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609385211_2363b4d2ad_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609385211_2363b4d2ad_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609385211_2363b4d2ad_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audioplayer_1609385211_2363b4d2ad_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int[] playlistResources() {
        return new int[]{R.string.playlist_id_1609385211_2363b4d2ad, R.string.playlist_name_1609385211_2363b4d2ad, R.string.playlist_file_1609385211_2363b4d2ad,
                R.array.playlist_files_1609385211_2363b4d2ad, R.array.playlist_titles_1609385211_2363b4d2ad,
                R.array.playlist_descriptions_1609385211_2363b4d2ad, R.array.playlist_track_types_1609385211_2363b4d2ad};
    }

    /**
     * Always true here, so this screen always offers the track info methods that follow.
     */
    @Override
    boolean hasTrackInfo() {
        return true;
    }

    /**
     * A fresh listener per call, tied to the given item, so one track's read can't report into
     * another track's listener.
     */
    @Override
    TrackEvents.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1609385211_2363b4d2ad$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1609385211_2363b4d2ad$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audioplayer_1609385211_2363b4d2ad$18(this, item);
    }

    /**
     * Takes no item, unlike the other factories; the object it returns knows only this activity.
     */
    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1609385211_2363b4d2ad$19(this);
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    /**
     * The only write to the flag in this class, and it only ever clears it.
     */
    @Override
    void clearShowingTrackInfo() {
        showingTrackInfo = false;
    }

    /**
     * Always six values in a fixed order, title first and description last, passed even when some
     * are still null.
     */
    @Override
    String trackInfoText() {
        return lines(dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogDescription);
    }
}
