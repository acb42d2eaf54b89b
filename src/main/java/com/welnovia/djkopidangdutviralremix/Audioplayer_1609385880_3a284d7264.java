/*
 * Ties the shared player screen to one playlist and supplies track info for it. Playlist calls go
 * to the static methods of Audioplayer_1609385880_3a284d7264_PlaylistManager, whose prefix method
 * is named getPrefix. Each track info factory builds a new helper object around this activity and,
 * where given, the item. The info fields and showingInfo are package-private and only cleared
 * here, so trackInfoText reports whatever other code in the package last stored.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Intent;

public class Audioplayer_1609385880_3a284d7264 extends AudioplayerActivity {

    String lastStatusMessage;
    /**
     * Null until assigned elsewhere; trackInfoText lists them in this declared order.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean showingInfo;

    @Override
    String actionPrefix() {
        // This manager's prefix comes from getPrefix, not getActionPrefix as in the sibling
        // screens.
        return Audioplayer_1609385880_3a284d7264_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1609385880_3a284d7264_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609385880_3a284d7264_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609385880_3a284d7264_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609385880_3a284d7264_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Audioplayer_1609385880_3a284d7264_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    int[] playlistResources() {
        return new int[]{R.string.playlist_id_1609385880_3a284d7264, R.string.playlist_name_1609385880_3a284d7264, R.string.playlist_file_1609385880_3a284d7264,
                R.array.playlist_files_1609385880_3a284d7264, R.array.playlist_titles_1609385880_3a284d7264,
                R.array.playlist_descriptions_1609385880_3a284d7264, R.array.playlist_track_types_1609385880_3a284d7264};
    }

    /**
     * Fixed at true, so this screen always takes part in track info.
     */
    @Override
    boolean hasTrackInfo() {
        return true;
    }

    /**
     * Each call makes a separate listener bound to the given item.
     */
    @Override
    TrackEvents.TrackListener trackListener(AudioItem item) {
        return new Audioplayer_1609385880_3a284d7264$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1609385880_3a284d7264$17(this, item);
    }

    @Override
    Runnable itemInfo(AudioItem item) {
        return new Audioplayer_1609385880_3a284d7264$18(this, item);
    }

    /**
     * The failure handler gets only the activity, with no item.
     */
    @Override
    Runnable trackInfoFailed() {
        return new Audioplayer_1609385880_3a284d7264$19(this);
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingInfo;
    }

    /**
     * Resets the flag that isShowingTrackInfo returns; nothing in this class sets it back to true.
     */
    @Override
    void clearShowingTrackInfo() {
        showingInfo = false;
    }

    /**
     * Six values in a fixed order, from title through description, passed as they stand even when
     * null.
     */
    @Override
    String trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
