/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus in the field and in shared preferences, and the static
 * readStatus and is... helpers read that persisted value from other components. Results go out as
 * local broadcasts, and the loaded or expanded playlist is kept in the static currentPlaylist,
 * which SAVE and EXPAND read back. CANCEL is handled in onStartCommand on the main thread, which
 * sets volatile flags and loader or expander state that the worker checks after loading or
 * expanding.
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

/**
 * An {@link IntentService} subclass for loading playlist data
 * from files and resources, and storing that data in memory.
 */
public class Audioplayer_1609385211_2363b4d2ad_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is replaced by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Starts as UNKNOWN for each new instance; components outside the service read the copy
     * persisted by setStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader or writer of the most recent load or save, so onStartCommand and onDestroy
     * can mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast method depends on that having run.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1609385211_2363b4d2ad_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1609385211_2363b4d2ad_PlaylistManager");
    }

    /**
     * Returns an intent that will get this service to load the {@link Playlist}
     * from the given <code>filename</code>.
     *
     * @param context The context used to address this service.
     * @param filename The name of the file to load.
     * @return A fully configured {@link Intent}, set up to load the
     *         {@link Playlist} from the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the component class routes it to this service, and the action selects
        // the LOAD branch of onHandleIntent.
        Intent i = new Intent(
                "com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1609385211_2363b4d2ad_PlaylistManager.class);
        i.putExtra(
                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME",
                filename);
        // Sending 0 overrides the one-day default in onHandleIntent, so loadPlaylist skips the age
        // check and never reports STALE for this intent.
        i.putExtra(
                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);	// no maximum age
        return i;
    }

    /**
     * Loads a playlist from the given file. A maximum age of zero or less
     * disables the age check.
     *
     * @param filename The filename of the playlist.
     * @param maxAge The maximum age of the playlist file, in milliseconds.
     * @return The playlist, or null if the playlist was not loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the fresh branch runs, so callers treat null as cancelled, failed,
        // stale or missing.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when the load began.
                long currentDate = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so it stays LOADING;
                // onHandleIntent then reports either cancellation or PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.isFailed()) {
                } else if (maxAge > 0
                        && ((currentDate - loader.timestamp) < 0
                        || (currentDate - loader.timestamp) > maxAge)) {
                    // Stale when the file timestamp lies in the future or is older than maxAge;
                    // for example, with maxAge 86400000 and a timestamp 90000000 ms old, 90000000
                    // > 86400000 gives STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, because FileNotFoundException is
                // a subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status of this service.
     *
     * @param context The context.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key has never been written; the preference file name must match
        // the one used by writeStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException if the stored string matches no
                // constant name.
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    /**
     * Returns the prefix of this service's action names.
     *
     * @return The prefix.
     */
    public static String getActionPrefix() {
        // Shared start of the action and broadcast strings used in this class.
        return "com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Only swaps the static reference; it changes no status and sends no broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Writes a playlist to a file.
     *
     * @param playlist The playlist.
     * @param filename The filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once; the error broadcast then
        // carries whatever filename was given, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null);
            return;
        }
        // Set before writing so onDestroy sees SAVING and leaves the writer alone, letting an
        // unfinished write run on.
        setStatus(PlaylistStatus.SAVING);
        // Replaces loader, so a later cancel or onDestroy acts on this writer, not on an earlier
        // reader.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED is sent only after write returns without an IOException.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(
                        filename,
                        null);
            }
        }
    }

    /**
     * Updates the status and persists it.
     *
     * @param status The new status value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it
        // for their STATUS extra.
        this.status = status;

        // persisted so that other components can query it through readStatus()
        writeStatus(
                "STATUS",
                status);
    }

    /**
     * Sends a message to the broadcast listener that indicates which
     * file was just successfully saved.
     *
     * @param filename The filename of the saved file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        // Receivers get the saved filename but no playlist ID.
        local.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(
                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME",
                filename);
        broadcaster.sendBroadcast(local);
    }

    /**
     * Writes the specified status value to the app's
     * shared preferences.
     *
     * @param key The key.
     * @param status The status value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        SharedPreferences prefs =
                getSharedPreferences("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends a message to the broadcast listener that
     * an operation on a playlist failed or was cancelled.
     *
     * @param filename The name of the file.
     * @param playlistId The ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra comes from the field, so every caller sets the status first; filename
        // and ID extras are added only when non-null.
        Intent local = new Intent();
        local.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(
                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            local.putExtra(
                    "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            local.putExtra(
                    "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(local);
    }

    /**
     * Returns the current playlist.
     *
     * @return The playlist, or null, if not loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true iff the playlist is expanding.
     *
     * @param context The context.
     * @return True or false.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than a field, so it works from any component with a
        // context and no service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the playlist is loading or expanding.
     *
     * @return True or false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true iff the playlist is saving or expanding.
     *
     * @return True or false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent and the broadcast helpers use
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            // Stops an expansion still running or pending when the service goes away.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoadingOrExpanding is true for the whole load, including
                // the error paths below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent always sends 0, which
                // turns the age check off.
                final long maxAge = intent.getLongExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// one day
                if (filename != null
                        && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result; a cancelled load returns null and
                    // would otherwise be reported as PLAYLIST_NOT_LOADED, and a cancelled expander
                    // left over from an earlier EXPAND also counts.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(
                                filename,
                                null);
                    } else if (playlist != null) {
                        Intent local = new Intent();
                        local.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get this playlist; loadPlaylist has already set
                        // FRESH.
                        currentPlaylist = playlist;
                        local.putExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME",
                                filename);
                        local.putExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(local);
                    } else {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // or LOADING when the loader failed without an exception.
                        Intent local = new Intent();
                        local.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        local.putExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.STATUS",
                                status.name());
                        local.putExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(local);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null);
                }
            } else if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the playlist already in memory; with none loaded it goes straight to
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // All four resource ID extras are needed, since each is passed to
                    // getStringArray below.
                    int filesId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trkTypesId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that came in before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlistId);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the current playlist's ID and name; baseUrl,
                            // artwork, description and language are copied below.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(
                                        filesId
                                );
                                String[] titles = res.getStringArray(
                                        titlesId
                                );
                                String[] descriptions = res.getStringArray(
                                        descrsId
                                );
                                String[] trackTypes = res.getStringArray(trkTypesId);
                                expander.baseUrl = playlist.baseUrl;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                // The four arrays are handed to expand together, and build
                                // produces the new playlist.
                                expanded = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority over any result it produced.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(
                                null,
                                playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(
                                expanded);
                        Intent local = new Intent();
                        local.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        local.putExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        broadcaster.sendBroadcast(local);
                        // Saving comes after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(
                                null,
                                playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                }
            } else if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static currentPlaylist; savePlaylist changes the status to
                // ERROR_SAVING at once if it is null or the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(
                                "com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME"));
            } else if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null
                && "com.welnovia.djkopidangdutviralremix.Audioplayer_1609385211_2363b4d2ad.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued; its branch in
            // onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
