/*
 * Checks the five Audioplayer_<id>_PlaylistManager services, which are reached by reflection from
 * their id. use must be called first: it sets id and manager, which every helper reads, registers
 * a receiver that collects broadcasts into received, and sets the static current playlist. run
 * starts one service instance with queued intents, drains the worker loopers and then the main
 * looper, and returns the broadcasts collected. cycle chains a missed load, an expand-and-save,
 * and a reload from disk, comparing the tracks with the resource arrays.
 */
package com.welnovia.djkopidangdutviralremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The five playlist managers, each started as Android starts an IntentService; their results are
 * the local broadcasts they send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix shared by manager class names, actions and the preferences file name.
     */
    private static final String APP = "com.welnovia.djkopidangdutviralremix.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared at the start of each run, so it holds only that run's
     * broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private String id;
    private Class<? extends Service> manager;

    /** Takes the manager with the given id, receives its broadcasts and sets its current playlist. */
    @SuppressWarnings("unchecked")
    private void use(String id, boolean withPlaylist) throws Exception {
        this.id = id;
        // For example, id "1609384351_ad978f9d16" resolves to
        // com.welnovia.djkopidangdutviralremix.Audioplayer_1609384351_ad978f9d16_PlaylistManager.
        manager = (Class<? extends Service>) Class.forName(APP + "Audioplayer_" + id + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts marked CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // For example, broadcast.ERROR becomes
            // <APP>Audioplayer_<id>.PlaylistManager.broadcast.ERROR; each receiver therefore
            // matches only its own manager when use is called for several ids in a row.
            filter.addAction(name("broadcast." + b));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // With withPlaylist false, null is set, which clears any current playlist.
        Playlist playlist = null;
        if (withPlaylist) {
            playlist = new Playlist();
            playlist.id = text("playlist_id_" + id);
            playlist.name = text("playlist_name_" + id);
        }
        // setCurrentPlaylist is static, so it is invoked with a null target.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private String name(String suffix) {
        return APP + "Audioplayer_" + id + ".PlaylistManager." + suffix;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString then throws, so a missing
     * resource fails the test.
     */
    private String text(String name) {
        return app.getString(res(name, "string"));
    }

    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private Intent command(String action) {
        // An explicit intent aimed at the manager class, carrying the action name built from the
        // id.
        return new Intent(name("action." + action), null, app, manager);
    }

    private Intent load(String filename) throws Exception {
        return (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, app, filename);
    }

    private Intent expandAndSave(String filename) {
        // Passes the resource ids of four parallel arrays and asks for a save afterwards, so one
        // run should broadcast EXPANDED and then SAVED.
        return command("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res("playlist_files_" + id, "array"))
                .putExtra(EXTRA + "TITLES_RES_ID", res("playlist_titles_" + id, "array"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("playlist_descriptions_" + id, "array"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("playlist_track_types_" + id, "array"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts one instance with the intents in turn, runs its worker, and returns what it sent. */
    private List<Intent> run(Intent... intents) {
        received.clear();
        // The service is created once with the first intent, so all the intents reach the same
        // instance.
        ServiceController<? extends Service> service = Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count up from 1; every command is queued before any worker looper runs, so
            // a later CANCEL already sees the earlier work queued.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Worker loopers go first so the commands are handled; the main looper goes after because
        // the local broadcasts are delivered there, and skipping it would leave received empty.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    /** Checks the one broadcast sent: its kind and, when given, its status. */
    private void assertSent(List<Intent> sent, String broadcast, PlaylistStatus status) {
        assertEquals(1, sent.size());
        assertEquals(name("broadcast." + broadcast), sent.get(0).getAction());
        if (status != null) {
            // STATUS is the enum constant's name as a string.
            assertEquals(status.name(), sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private String tracks() throws Exception {
        Playlist playlist = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        StringBuilder s = new StringBuilder();
        // One line per track: title|description|path|trackType.
        for (AudioItem item : playlist.tracks) {
            s.append(item.title).append('|').append(item.description).append('|').append(item.path)
                    .append('|').append(item.trackType).append('\n');
        }
        return s.toString();
    }

    private void cycle(String id) throws Exception {
        use(id, true);
        String file = text("playlist_file_" + id);
        // Nothing has been saved under this file yet, so loading it reports NOT_FOUND.
        assertSent(run(load(file)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        List<Intent> sent = run(expandAndSave(file));
        assertEquals(2, sent.size());
        assertEquals(name("broadcast.PLAYLIST_EXPANDED"), sent.get(0).getAction());
        assertEquals(name("broadcast.PLAYLIST_SAVED"), sent.get(1).getAction());
        String[] files = app.getResources().getStringArray(res("playlist_files_" + id, "array"));
        String[] titles = app.getResources().getStringArray(res("playlist_titles_" + id, "array"));
        String[] descriptions = app.getResources().getStringArray(res("playlist_descriptions_" + id, "array"));
        String[] types = app.getResources().getStringArray(res("playlist_track_types_" + id, "array"));
        StringBuilder expected = new StringBuilder();
        // Expected tracks come from the four arrays, index by index, in the same format tracks()
        // uses.
        for (int i = 0; i < files.length; i++) {
            expected.append(titles[i]).append('|').append(descriptions[i]).append('|').append(files[i])
                    .append('|').append(types[i]).append('\n');
        }
        assertEquals(expected.toString(), tracks());
        // AudioService is told of the expanded playlist, not of the one it was expanded from
        assertSame(manager.getDeclaredMethod("getCurrentPlaylist").invoke(null),
                ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Clearing the playlist in memory makes the next load read back from the saved file,
        // proving the tracks survived on disk.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        assertSent(run(load(file)), "PLAYLIST_LOADED", null);
        assertEquals(expected.toString(), tracks());
    }

    @Test
    public void cycle_1609384351_ad978f9d16() throws Exception {
        cycle("1609384351_ad978f9d16");
    }

    @Test
    public void cycle_1609385211_2363b4d2ad() throws Exception {
        cycle("1609385211_2363b4d2ad");
    }

    @Test
    public void cycle_1609385880_3a284d7264() throws Exception {
        cycle("1609385880_3a284d7264");
    }

    @Test
    public void cycle_1609386712_d3ec8a44f6() throws Exception {
        cycle("1609386712_d3ec8a44f6");
    }

    @Test
    public void cycle_1609387154_efd9eabbed() throws Exception {
        cycle("1609387154_efd9eabbed");
    }

    @Test
    public void fileOlderThanMaxAgeIsStaleAndStatusReadsBack() throws Exception {
        use("1609384351_ad978f9d16", true);
        // Saves the current playlist to old.json; its broadcast is not checked.
        run(command("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // 20 ms is more than the 10 ms maximum age given next, so the file is already too old and
        // the load reports STALE.
        Thread.sleep(20);
        assertSent(run(command("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // getStatus reads back the status the load left behind.
        assertEquals(PlaylistStatus.STALE, Audioplayer_1609384351_ad978f9d16_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsQueuedLoad() throws Exception {
        use("1609385211_2363b4d2ad", true);
        // The load and the CANCEL are queued in one run before the worker looper runs, so the load
        // ends as CANCELLED_LOADING with a single ERROR broadcast.
        assertSent(run(load("any.json"), command("CANCEL")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
        for (String id : new String[] {"1609384351_ad978f9d16", "1609385211_2363b4d2ad",
                "1609385880_3a284d7264", "1609386712_d3ec8a44f6", "1609387154_efd9eabbed"}) {
            use(id, true);
            // CANCEL comes before EXPAND, so the expansion sends only the cancel error, with no
            // EXPANDED or SAVED broadcast.
            assertSent(run(command("CANCEL"), expandAndSave("any.json")), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            // The status is also persisted under key STATUS in the preferences file named after
            // the manager.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(APP + "Audioplayer_" + id + ".PlaylistManager", 0).getString("STATUS", ""));
        }
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() throws Exception {
        use("1609385880_3a284d7264", false);
        // With no current playlist there is nothing to expand, so ERROR_EXPANDING is sent.
        assertSent(run(expandAndSave("any.json")), "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void saveWithoutFilenameFails() throws Exception {
        use("1609386712_d3ec8a44f6", true);
        // A SAVE with no FILENAME extra fails with ERROR_SAVING.
        assertSent(run(command("SAVE")), "ERROR", PlaylistStatus.ERROR_SAVING);
    }
}
