/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences under the key STATUS. Because of that, the static
 * isExpanding-style checks can read progress from any ContextWrapper without binding to the
 * service. The loaded or expanded playlist is kept in a static field that callers reach through
 * getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is intercepted in onStartCommand on
 * the main thread, where it flags the running loader or expander, and the worker checks those
 * flags after each long step.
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

public class Audioplayer_1609386712_d3ec8a44f6_PlaylistManager extends IntentService {
    /**
     * Preferences file whose only entry is STATUS; readStatus and putStatus must use this same
     * name to see each other's value.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager";
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, while
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing in
     * this class clears it, so it stays set for the rest of this instance and later LOAD and
     * EXPAND intents also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each expand on the worker thread and read by onStartCommand and onDestroy on the
     * main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load or save on the worker thread and read from the main thread when
     * cancelling.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirror of the last value written to preferences; broadcasts report it as the STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audioplayer_1609386712_d3ec8a44f6_PlaylistManager() {
        super("Audioplayer_1609386712_d3ec8a44f6_PlaylistManager");
        // Only the field starts as UNKNOWN; setStatus is not called here, so preferences keep
        // whatever an earlier instance left.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, so setStatus must run first. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the file
     * whatever its timestamp. An intent without the extra gets 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.action.LOAD", null, context, Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.class);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Common prefix of every action and broadcast name used in this class, so receivers can match
     * on it.
     */
    public static String getActionPrefix() {
        return "com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and
     * reflects the last setStatus of any instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and passes
     * the age check; every other path returns null. A cancelled or failed load leaves the status
     * unchanged at LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (this.loader == null) {
            return playlist;
        }
        PlaylistStatus errorStatus;
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the
                // start, age exceeds the limit and the status becomes STALE. A timestamp later
                // than now gives a negative age, which is also STALE.
                final long age = currentTimeMillis - this.loader.timestamp;
                // A non-positive max age accepts a playlist of any age
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it current
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException ex) {
            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass and Java rejects the reverse order.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return playlist;
    }

    /**
     * commit writes synchronously, so a readStatus made after setStatus returns sees the new
     * value. A null preferences object or editor skips the write silently.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        edit.commit();
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws on a string that is
     * not a PlaylistStatus constant, but putStatus only ever stores name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from write each end in
     * ERROR_SAVING and an ERROR broadcast with the file name. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.write(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Keeps the field and preferences in step; callers set the status before broadcasting so the
     * STATUS extra matches.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is performing a write and is left alone; otherwise a pending or
        // running loader is marked cancelled before teardown.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // A pending or running expander is cancelled as well.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each branch ends in break or return, so the loop body runs once per intent.
        while (true) {
            if (intent == null) {
                return;
            }
            final String action = intent.getAction();
            if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding turns true as
                // soon as the intent is picked up.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    break;
                }
                playlist = this.loadPlaylist(filename, maxAge);
                // A CANCEL can arrive while the load runs. Any of the three signals turns the
                // result into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see it.
                        Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        break;
                    }
                    // A null result without cancellation reports the status left by loadPlaylist:
                    // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader itself failed.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    break;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                break;
            }
            if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.currentPlaylist;
                boolean saveAfterExpanding = false;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; in that case savePlaylist later reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        break;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata of the current playlist is copied onto the expander, so
                                // the built playlist keeps it alongside the arrays passed to
                                // expand.
                                this.expander.title = currentPlaylist.title;
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.artwork = currentPlaylist.artwork;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand during expand, and that
                    // cancellation wins over any result it returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        break;
                    }
                    if (expandedPlaylist != null) {
                        // Order: EXPANDED is persisted, AudioService is told, the playlist becomes
                        // current and PLAYLIST_EXPANDED is sent. Only then does the optional save
                        // run, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                            break;
                        }
                        break;
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        break;
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    break;
                }
            }
            else {
                if ("com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.action.SAVE".equals(action)) {
                    // Set here as well, so SAVING is persisted even when savePlaylist rejects its
                    // inputs and goes straight to ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audioplayer_1609386712_d3ec8a44f6_PlaylistManager.currentPlaylist, intent.getStringExtra("com.welnovia.djkopidangdutviralremix.PlaylistManager.extra.FILENAME"));
                    break;
                }
                // CANCEL is handled in onStartCommand.
                break;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so it does not wait behind the queued work
        if (intent != null && "com.welnovia.djkopidangdutviralremix.Audioplayer_1609386712_d3ec8a44f6.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Volatile write seen by the worker thread, which checks it after loading and before
            // expanding.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The intent is still handed to super afterwards, which queues it; onHandleIntent
            // takes no action for CANCEL.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
