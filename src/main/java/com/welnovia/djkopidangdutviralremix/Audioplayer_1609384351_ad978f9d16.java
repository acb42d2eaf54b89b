/*
 * Ties the shared player screen in AudioplayerActivity to one playlist. Every override forwards to
 * a static method of Audioplayer_1609384351_ad978f9d16_PlaylistManager, so the current playlist is
 * read and set through that class, and this activity keeps no playlist state of its own.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Intent;

public class Audioplayer_1609384351_ad978f9d16 extends AudioplayerActivity {

    @Override
    String actionPrefix() {
        return Audioplayer_1609384351_ad978f9d16_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> managerClass() {
        return Audioplayer_1609384351_ad978f9d16_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1609384351_ad978f9d16_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1609384351_ad978f9d16_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1609384351_ad978f9d16_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Answers from the manager's isLoadingOrExpanding, checked fresh on each call rather than
     * cached here.
     */
    @Override
    boolean isManagerBusy() {
        return Audioplayer_1609384351_ad978f9d16_PlaylistManager.isLoadingOrExpanding(this);
    }

    /**
     * Resource ids grouped by role: the playlist id, name and file strings, then the files,
     * titles, descriptions and track-type arrays, in the order PlaylistExpander.expand takes its
     * arrays.
     */
    @Override
    int[] playlistResources() {
        return new int[]{R.string.playlist_id_1609384351_ad978f9d16, R.string.playlist_name_1609384351_ad978f9d16, R.string.playlist_file_1609384351_ad978f9d16,
                R.array.playlist_files_1609384351_ad978f9d16, R.array.playlist_titles_1609384351_ad978f9d16,
                R.array.playlist_descriptions_1609384351_ad978f9d16, R.array.playlist_track_types_1609384351_ad978f9d16};
    }
}
