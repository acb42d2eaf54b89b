/*
 * Drives the AudioplayerActivity screens end to end through AndroidHost, with the shadow media
 * player, metadata retriever, dialogs and toasts standing in for the device. A test opens a screen
 * with host.start(), acts on its track list through rows() and menu(), and calls host.settle() so
 * cache service work and its broadcasts finish before asserting. servePlaylist() supplies tracks
 * to download: before the screen starts, it writes a one-track playlist pointing at a local HTTP
 * server. Progress timing is checked by advancing the main looper's clock. After each test,
 * shutdown() destroys screens and services and stops the server.
 */
package com.welnovia.djkopidangdutviralremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own host and
     * services.
     */
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String trackUrl;

    @After
    public void shutdown() {
        host.shutdown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Saves, as the screen's playlist file, one track served by a local server. */
    private String servePlaylist(int fileRes) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /track.mp3 is served: 4096 zero bytes as audio/mpeg, the size the download test
        // expects on disk.
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.start();
        // Kept in trackUrl as well, so helpers can look up the cached path of this track.
        String url = trackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        Playlist playlist = new Playlist();
        playlist.id = "local";
        playlist.name = "Local";
        playlist.tracks.add(new AudioItem("Local track", "Served here", url, "mp3"));
        // Written under the file name the screen reads at startup, so the screen lists this single
        // track instead of its resource playlist.
        new Playlist.PlaylistFile(playlist).write(host.app, host.app.getString(fileRes));
        return url;
    }

    static List<String> rows(AudioplayerActivity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // A RecyclerView creates no child rows until it is measured and laid out, so a 480 by 800
        // pass is forced. Each row becomes "title|state", for example "Local track|In cache", or
        // "Local track|" when the state is empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.track_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.track_state)).getText());
        }
        return rows;
    }

    private static void advance(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due, including
        // repeating progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** True while a progress update (the only delayed task of the screen) is due. */
    private static boolean updatesScheduled() {
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    private void menu(AudioplayerActivity screen, int row, int item) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // Lays out the rows so that the child at row exists before it is long-clicked.
        rows(screen);
        list.getChildAt(row).performLongClick();
        // Item positions as these tests use them: 0 downloads, 2 deletes, 3 shows track info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        host.settle();
    }

    @Test
    public void eachScreenListsItsPlaylistFromResourcesThenFromItsSavedFile() throws Exception {
        // Each id names one screen subclass, Audioplayer_ followed by the id, together with its
        // playlist title array and its status preferences.
        String[] ids = {"1609384351_ad978f9d16", "1609385211_2363b4d2ad", "1609385880_3a284d7264",
                "1609386712_d3ec8a44f6", "1609387154_efd9eabbed"};
        for (String id : ids) {
            Class<? extends AudioplayerActivity> screen =
                    Class.forName("com.welnovia.djkopidangdutviralremix.Audioplayer_" + id).asSubclass(AudioplayerActivity.class);
            String status = "com.welnovia.djkopidangdutviralremix.Audioplayer_" + id + ".PlaylistManager";
            int titles = host.app.getResources().getIdentifier("playlist_titles_" + id, "array", host.app.getPackageName());
            List<String> expected = new ArrayList<>();
            for (String title : host.app.getResources().getStringArray(titles)) {
                expected.add(title + "|");
            }

            ActivityController<? extends AudioplayerActivity> first = host.start(screen);
            assertEquals(expected, rows(first.get()));
            // The first start has no saved file, so it lists from resources and saves, leaving
            // STATUS as SAVED.
            assertEquals("SAVED", host.app.getSharedPreferences(status, 0).getString("STATUS", ""));
            // Destroyed so that the second start is a new instance, which must read the file and
            // report FRESH.
            first.destroy();

            AudioplayerActivity second = host.start(screen).get();
            assertEquals(expected, rows(second));
            assertEquals("FRESH", host.app.getSharedPreferences(status, 0).getString("STATUS", ""));
        }
    }

    @Test
    public void tapPlaysTrackAndControlsAndProgressFollowUntilPauseAndStop() {
        Audioplayer_1609384351_ad978f9d16 screen = host.start(Audioplayer_1609384351_ad978f9d16.class).get();
        // Entry 1 is the track shown in row 1. The MediaInfo gives it a 60000 ms duration and no
        // preparation delay.
        String url = host.app.getResources().getStringArray(R.array.playlist_files_1609384351_ad978f9d16)[1];
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Button playPause = screen.findViewById(R.id.play_pause);
        ProgressBar progress = screen.findViewById(R.id.progress);

        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(1).performClick();
        host.settle();
        assertEquals("Pause", playPause.getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.now_playing)).getText().toString().startsWith("Track 2"));
        advance(3);
        assertEquals(60000, progress.getMax());
        // After three seconds of clock, at least 2000 ms of progress allows for the update
        // interval.
        assertTrue(progress.getProgress() >= 2000);

        playPause.performClick();
        assertEquals("Play", playPause.getText().toString());
        int paused = progress.getProgress();
        advance(3);
        assertEquals(paused, progress.getProgress());
        // Pausing must stop the progress updates, so no delayed task is left.
        assertFalse(updatesScheduled());

        playPause.performClick();
        // Resuming schedules updates again.
        assertTrue(updatesScheduled());
        screen.findViewById(R.id.stop).performClick();
        advance(1);
        // One second after stop, updates are gone, play/pause is disabled and the bar is back at
        // 0.
        assertFalse(updatesScheduled());
        assertFalse(playPause.isEnabled());
        assertEquals(0, progress.getProgress());
    }

    @Test
    public void downloadFromMenuLandsInCacheAndDeleteRemovesIt() throws Exception {
        String url = servePlaylist(R.string.playlist_file_1609384351_ad978f9d16);
        Audioplayer_1609384351_ad978f9d16 screen = host.start(Audioplayer_1609384351_ad978f9d16.class).get();
        assertEquals(Arrays.asList("Local track|"), rows(screen));

        menu(screen, 0, 0);
        assertEquals(Arrays.asList("Local track|In cache"), rows(screen));
        // The cached file holds all 4096 bytes the server sent.
        File cached = new File(screen.cacheService.getItemPath(url));
        assertEquals(4096, cached.length());

        menu(screen, 0, 2);
        assertEquals(Arrays.asList("Local track|"), rows(screen));
        assertFalse(cached.exists());
    }

    /** Opens the screen on a served track, downloads it and gives it tags. */
    private <T extends AudioplayerActivity> T cachedTrackWithTags(Class<T> cls, int fileRes) throws Exception {
        servePlaylist(fileRes);
        T screen = host.start(cls).get();
        menu(screen, 0, 0);
        String path = screen.cacheService.getItemPath(trackUrl);
        // Tags are keyed by the cached file's path, so only a retriever opened on that file sees
        // them.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rhoma");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Begadang");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1978");
        return screen;
    }

    private static String trackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void trackInfoOfCachedTrackShowsItsTagsOnEachScreen() throws Exception {
        Audioplayer_1609385211_2363b4d2ad a = cachedTrackWithTags(Audioplayer_1609385211_2363b4d2ad.class, R.string.playlist_file_1609385211_2363b4d2ad);
        menu(a, 0, 3);
        assertEquals("Local track\nRhoma\nBegadang\nDangdut\nServed here", trackInfoShown());
        assertTrue(a.showingTrackInfo);

        Audioplayer_1609385880_3a284d7264 b = cachedTrackWithTags(Audioplayer_1609385880_3a284d7264.class, R.string.playlist_file_1609385880_3a284d7264);
        menu(b, 0, 3);
        assertEquals("Local track\nRhoma\nBegadang\nDangdut\nServed here", trackInfoShown());

        Audioplayer_1609386712_d3ec8a44f6 c = cachedTrackWithTags(Audioplayer_1609386712_d3ec8a44f6.class, R.string.playlist_file_1609386712_d3ec8a44f6);
        menu(c, 0, 3);
        // This screen ends with its itemPath and the previous two end with the item's description;
        // the next one shows the year instead of the genre and ends with its infoPath.
        assertEquals("Local track\nRhoma\nBegadang\nDangdut\n" + c.itemPath, trackInfoShown());

        Audioplayer_1609387154_efd9eabbed d = cachedTrackWithTags(Audioplayer_1609387154_efd9eabbed.class, R.string.playlist_file_1609387154_efd9eabbed);
        menu(d, 0, 3);
        assertEquals("Local track\nRhoma\nBegadang\n1978\n" + d.infoPath, trackInfoShown());
    }

    @Test
    public void trackInfoOfTrackNotInCacheShowsTheItemsOwnDetails() throws Exception {
        Audioplayer_1609385211_2363b4d2ad screen = host.start(Audioplayer_1609385211_2363b4d2ad.class).get();
        menu(screen, 0, 3);
        // An item not in the cache has no tags to read, so only its title and description are
        // shown.
        assertEquals("Track 1\nKopi Dangdut Viral, track 1", trackInfoShown());
    }

    @Test
    public void failedTagReadShowsToastAndNoTrackInfo() throws Exception {
        Audioplayer_1609385211_2363b4d2ad screen = cachedTrackWithTags(Audioplayer_1609385211_2363b4d2ad.class, R.string.playlist_file_1609385211_2363b4d2ad);
        // Any retriever opened on the cached path now throws, which makes the tag read fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.cacheService.getItemPath(trackUrl)),
                new IllegalArgumentException("unreadable"));
        menu(screen, 0, 3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        // A failed read leaves no dialog state behind: the flag stays false and no title is set.
        assertNull(screen.dialogTitle);
    }

    @Test
    public void progressUpdatesStayStoppedWhileTrackInfoShowsAndResumeOnDismiss() throws Exception {
        Audioplayer_1609385211_2363b4d2ad screen = cachedTrackWithTags(Audioplayer_1609385211_2363b4d2ad.class, R.string.playlist_file_1609385211_2363b4d2ad);
        // The played track is the cached copy, so its media info is keyed on the cached path
        // rather than the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.cacheService.getItemPath(trackUrl)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ProgressBar progress = screen.findViewById(R.id.progress);
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.tracks)).getChildAt(0).performClick();
        host.settle();

        menu(screen, 0, 3);
        int shown = progress.getProgress();
        advance(3);
        // While track info shows, the bar does not move even though three seconds pass.
        assertEquals(shown, progress.getProgress());

        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertFalse(screen.showingTrackInfo);
        advance(3);
        // After dismissal, three more seconds must add at least 2000 ms, which shows the updates
        // resumed.
        assertTrue(progress.getProgress() >= shown + 2000);
    }
}
