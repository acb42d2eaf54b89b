/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a stored playlist through a PlaylistFile and checks its age, EXPAND rebuilds
 * the static current playlist from four string-array resources through a PlaylistExpander and may
 * then save it, and SAVE writes the current playlist to a file. Status changes are recorded in
 * private SharedPreferences so static helpers can query progress from other components. CANCEL is
 * caught in onStartCommand on the main thread, which flags the volatile fields the worker checks.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609385880_3a284d7264_PlaylistManager extends IntentService {

    private static final String PREFIX =
            "com.welnovia.djkopidangdutviralremix.Audioplayer_1609385880_3a284d7264.PlaylistManager";

    // Extras use the shorter package-level prefix.
    private static final String EXTRA_PREFIX = "com.welnovia.djkopidangdutviralremix.PlaylistManager";

    /**
     * Default age limit, used only when a LOAD intent lacks the max-age extra; createLoadIntent
     * always sets 0, which turns the age check off.
     */
    private static final int MAX_AGE = 24 * 60 * 60 * 1000;  // 1 day

    /**
     * Static so it outlives each service instance; it is set when a load or expansion succeeds or
     * through setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status passed to updateStatus; broadcastError and the not-loaded
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; they hold the store or expander of the latest operation so it can be marked
     * cancelled.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Builds a LOAD intent for the given file; the max-age extra of 0 makes loadPlaylist accept a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1609385880_3a284d7264_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    public Audioplayer_1609385880_3a284d7264_PlaylistManager() {
        super("Audioplayer_1609385880_3a284d7264_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so a write in progress is not marked cancelled; in
        // any other state a pending or running load is marked cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isPending() ||
                    playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to MAX_AGE; an explicit 0 or any negative value
                // disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result: even if a playlist was read, a CANCEL that
                // arrived during the load makes this report CANCELLED_LOADING and the loaded
                // broadcast is not sent.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result without cancellation means the file was stale, missing, unreadable
                // or failed; whatever status loadPlaylist left, such as STALE or NOT_FOUND, goes
                // out as EXTRA_STATUS so receivers can tell which.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audioplayer_1609385880_3a284d7264_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audioplayer_1609385880_3a284d7264_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                broadcastPlaylistLoaded(filename, playlist);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the shared static playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one first; otherwise it reports ERROR_EXPANDING with neither
                // filename nor id.
                Playlist original = currentPlaylist;
                if (original == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;

                // Each id must name a string-array resource; a missing extra defaults to 0, and
                // Resources.getStringArray throws for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename other than the empty
                // string; a null filename passes this test but is then rejected by savePlaylist
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the volatile field so a CANCEL arriving during expand can
                            // reach it; the local copy below keeps using this same instance.
                            playlistExpander = new Playlist.PlaylistExpander(original.id,
                                            original.name);
                            if (playlistExpander != null) {
                                String[] resourceFilenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander carries over the original playlist's metadata; only
                                // the track lists come from the resources.
                                expander.title = original.title;
                                expander.description = original.description;
                                expander.author = original.author;
                                expander.genre = original.genre;
                                playlist = expander.expand(
                                        resourceFilenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards whatever was
                // built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastPlaylistExpanded
                        // then makes the expanded playlist current, so a following SAVE writes it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(filename, playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Since intents run in order, SAVE writes the playlist left current by earlier
                // queued LOAD or EXPAND intents.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    //region Broadcasts
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist already see the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Unlike the loaded broadcast, this one carries only the playlist id, not the
            // filename.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1609385880_3a284d7264_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the failure kind from this status name, so updateStatus must run before
        // each call, as every caller here does.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audioplayer_1609385880_3a284d7264_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    //endregion

    //region Status
    private void updateStatus(PlaylistStatus status) {
        // The field feeds broadcasts in this instance, while the preferences feed the static
        // readers below.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the status persisted by saveStatus, returning UNKNOWN when none was ever written;
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                edit.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the service's field, so they work from
     * any component with a context and report the last recorded state even when no service is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }
    //endregion

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Each load replaces the stored PlaylistFile so a CANCEL or onDestroy targets the current
        // one.
        playlistStore = new Playlist.PlaylistFile();
        Playlist result = null;
        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load returns null without changing the status.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) return result;
                long age = now - playlistStore.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = playlistStore.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is notified inside the load, ahead of the cancellation check in
                // onHandleIntent.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so its catch comes first to
                // report NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers SAVE with no current playlist; the filename is checked the same
        // way as for LOAD.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // The save store replaces any load store in the field; onDestroy skips cancelling it
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Lets other code set or read the shared playlist that EXPAND and SAVE work from, without
     * going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent may still be busy with an earlier intent on the worker, so
            // cancellation is signalled here instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
