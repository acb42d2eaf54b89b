/*
 * Keeps one in-memory AudioCacheMap, selected by a cache key in currentKey, and drives separate
 * services that load, save, download and update cache data, reacting to their local broadcasts
 * through four receivers and re-sending results under AudioCache actions. Switching keys first
 * saves the current map under its key and then selects or loads the map for the new key. Maps are
 * shared with those services through a static registry keyed by cache key. While downloads are
 * counted in activeDownloads the service stays in the foreground with a progress notification, and
 * the count reaching zero saves any unsaved changes and leaves the foreground. Change and save
 * timestamps decide whether a save is needed.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheOperations so that bound clients, reached through the ServiceBinder from onBind,
 * can call the public item and download methods directly.
 */
public class AudioCacheService extends Service implements com.welnovia.djkopidangdutviralremix.CacheOperations {

    public AudioCacheService() {
    }

    /**
     * Static registry of maps by cache key, created on first registerCache and shared by every
     * instance of the service; a ConcurrentHashMap, so reads and writes from other threads need no
     * extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    static private final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache key, so key "abc" is stored as "notfound_abc";
     * markNotFound writes them and preloadCache reads them.
     */
    static private final String PREFS_NOTFOUND_PREFIX = "notfound_";

    /**
     * Each receiver field is created and registered in onCreate only while null, and unregistered
     * and reset to null in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * lastChangeTime and lastSaveTime together decide hasUnsavedChanges. For example, a status
     * change at 5000 ms after a save started at 4000 ms counts as unsaved until the next SAVED
     * broadcast for the same file.
     */
    private long lastChangeTime;

    /**
     * Starts at 0 like lastChangeTime, so a fresh service has no unsaved changes until its first
     * status change or load.
     */
    private long lastSaveTime;

    // When the save in flight (savingFilename) was started
    private long saveStartTime;

    /**
     * Number of downloads keeping the service in the foreground. Each download() call that starts
     * the downloader adds one, and each terminal event for a pending or current-cache key
     * subtracts one. The count is clamped at 0, and reaching 0 is the only place that saves and
     * calls stopForeground.
     */
    private int activeDownloads;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * whose cache key is not the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.KEY");

                // A missing or empty key drops the whole event, including any autoplay request.
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // Start autoplay of this item
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY_INTENT");
                        // A cancelled PendingIntent throws CanceledException, which is caught and
                        // ignored so the download result is still processed.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A DOWNLOADED event that FileDownloaderReceiver already handled has had its
                    // key removed from pendingDownloads there, so this check keeps one download
                    // from being subtracted twice; in both branches the item is re-sent as
                    // DOWNLOADED.
                    if (isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set goes back to null when empty; isPendingDownload and
                            // addPendingDownload both handle null, so it is recreated on demand.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        // Clamped so an extra terminal event cannot drive the count negative; for
                        // example a count of 1 becomes 0, the current map is saved if changed, and
                        // stopForeground(true) removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update sends no broadcast of its own; it only ends the count for a
                // pending key.
                String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.KEY");

                if (key != null && key.length() > 0) {

                    boolean pending = isPendingDownload(key);

                    if (pending) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Handled the same way as CANCELLED: only a pending key is uncounted, and nothing
                // is broadcast.
                String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.KEY");

                if (key != null && key.length() > 0) {

                    boolean pending = isPendingDownload(key);

                    if (pending) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            }

        }
    }

    /**
     * Always saves under currentKey; startCacheSaver ignores an empty key and a save already
     * running for the same name.
     */
    private void saveIfChanged() {
        // If there has been no change, do nothing
        if (hasUnsavedChanges()) {
            saveCache(currentKey);
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes: MERGE_AND_DELETE loads, started by
     * preloadCache, and ordinary loads, started by startCacheLoader and tracked in
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // With MERGE_AND_DELETE the loaded file is folded into the current map and
                    // then removed; otherwise only a LOADED event for currentKey is acted on.
                    boolean merge_and_delete = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE", false);

                    if (merge_and_delete) {
                        // In this case merge the 'filename' cache file into the current cache,
                        // and delete the merged file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // The merge needs a map registered under the loaded file name; if none
                            // is found, the event is dropped.
                            AudioCacheMap existing = getRegisteredCache(filename);
                            if (existing != null) {
                                // Merge
                                existing.statusListener = statusChangeListener;
                                existing.deleteListener = deleteListener;
                                // The merge runs from the current map into the loaded one, and the
                                // loaded map then becomes the current map, registered under
                                // currentKey instead of its file name.
                                if (existing != cache && cache != null) {
                                    // Merge items
                                    existing.mergeFrom(cache);
                                }
                                // Replace existing with the main cache map
                                cache = existing;
                                // Mark the current cache map as registered
                                registerCache(currentKey, cache);
                                // Remove the merged file
                                File f = getFileStreamPath(filename);
                                // The absolute path is taken before the deletion task is started
                                // and passed to it.
                                final String f_abspath = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The deletion result is ignored; the file is marked not found
                                    // whether the delete succeeds or fails.
                                    DeleteFileTask deleter = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    deleter.execute(f_abspath);
                                }
                                // Mark file as not found regardless of delete result
                                markNotFound(AudioCacheService.this, filename);
                                // Remove from registered caches
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry for the merged file name; the same
                                    // map object stays registered under currentKey.
                                    cacheMaps.remove(filename);
                                }
                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // map is written under currentKey by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentKey)) {

                        // selectCache registered a map under this key before the load began, so it
                        // now takes its existing-map branch; if the registry holds a different
                        // object than the current map, save_current true merges the in-memory
                        // items into it first.
                        selectCache(filename, true);

                        if (filename.equals(nextKey)) {
                            nextKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets startCacheLoader accept the same name
                        // again, since it skips a name equal to the load in flight.
                        loadingFilename = "";
                    }

                }

            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
                // Only the load this service is tracking is reported; events for any other file
                // name are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE", false);

                if (merge_and_delete) {
                    // A missing preload file is recorded so that preloadCache does not request it
                    // again; no error is broadcast in this mode.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE", false);

                // Errors from MERGE_AND_DELETE loads are dropped and the file is not marked not
                // found, so a later preloadCache tries it again.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results, accepting only those for savingFilename; clearing it lets
     * startCacheSaver start another save under the same name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on a confirmed SAVED for the file this service asked
                    // for, to the time that save started: a change made while it ran stays unsaved.
                    // A cancelled or failed save leaves the changes unsaved, so the next
                    // saveIfChanged writes them again.
                    lastSaveTime = saveStartTime;
                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved_intent);
                    savingFilename = "";
                    // Each of the three outcomes then starts the load held in nextKey, if there is
                    // one, and clears it.
                    if (nextKey != null && nextKey.length() > 0) {
                        startCacheLoader(nextKey);
                        nextKey = "";
                    }
                }

            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextKey != null && nextKey.length() > 0) {
                        startCacheLoader(nextKey);
                        nextKey = "";
                    }
                }
            } else if ("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextKey != null && nextKey.length() > 0) {
                        startCacheLoader(nextKey);
                        nextKey = "";
                    }
                }
            }

        }
    }

    /**
     * Mirrors downloader events into the current map, re-sends them as AudioCache broadcasts,
     * keeps the progress notification up to date and ends the foreground count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The audio cache filename extra tells which cache the item was added to
            String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache key the download was started under. For any other
            // key, an event changes the current map only if it already holds the item.
            boolean is_current_filename = (filename != null && filename.equals(currentKey));
            // Each action is tested in its own if, and only one can match a given intent.
            String key, path;
            if ("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
                // The event counts for the current map when it was started under currentKey or the
                // map already holds the key; the key is also marked pending, and since
                // pendingDownloads is a set a repeat changes nothing.
                if (key != null && key.length() > 0 && ((is_current_filename) || cache.contains(key))) {
                    path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH");
                    cache.setState(key, CacheItem.State.DOWNLOADING);

                    addPendingDownload(key);

                    Intent downloading_intent = new Intent();
                    downloading_intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.DOWNLOADING");
                    downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
                    downloading_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloading_intent);
                }
            }
            if ("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The cached flag and state are written only to the current map; a download
                    // for another cache key that this map does not hold is left to the
                    // AudioCacheUpdater handoff below.
                    if ((is_current_filename) || cache.contains(key)) {
                        path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH");
                        cache.setCached(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // Start autoplay of this item
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the key is removed from pendingDownloads, because
                        // after removal isPendingDownload would always return false.
                        boolean decrement_and_save = ((is_current_filename) || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decrement_and_save) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Handle updating a different cache
                    if (!is_current_filename) {
                        String to_path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH");
                        // Conditions must be satisfied
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                to_path != null && !to_path.isEmpty()) {
                            Intent updater_intent = new Intent(
                                    "com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Move everything from the 'intent'
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.AUDIO_CACHE_FILENAME", filename);
                            updater_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.KEY", key);
                            updater_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.PATH", to_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }

                }
            }
            if ("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
                // Progress is shown only for downloads that belong to the current map, under the
                // same rule as DOWNLOADING.
                if (key != null && key.length() > 0 && ((is_current_filename) || cache.contains(key))) {
                    long progress_bytes = intent.getLongExtra("com.welnovia.djkopidangdutviralremix.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.welnovia.djkopidangdutviralremix.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH");
                    String message = "";
                    if (to_path != null) {
                        // Show only the file name part of the path
                        String file_name = to_path;
                        // Keeps only the text after the last separator, for example
                        // "/sdcard/music/a.mp3" gives "a.mp3"; a backslash is tried only when
                        // there is no '/', and a path with neither is shown whole.
                        int index = file_name.lastIndexOf('/');
                        if (index < 0) {
                            index = file_name.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            file_name = file_name.substring(index+1);
                        }
                        message = file_name;
                    }

                    // The builder is shared, so title, icon and ongoing flag set in
                    // getNotificationBuilder carry over; the byte counts are cast to int because
                    // setProgress takes ints.
                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) total_bytes, (int) progress_bytes, false)
                            .build();

                    // Posting under the id used by startForeground replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }
            if ("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
                // The state change uses the same rule as the other events, but the count below is
                // ended for a pending key even if this map does not hold it.
                if (key != null && key.length() > 0 && ((is_current_filename) || cache.contains(key))) {

                    cache.setState(key, CacheItem.State.CANCELLED);
                }
                // A download started under another cache key is still counted until it ends
                if (key != null && key.length() > 0) {

                    if ((is_current_filename) || isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
            if ("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
                // A downloader message goes into the FILE extra, where broadcastError sends an
                // empty string instead.
                if (key != null && key.length() > 0 && ((is_current_filename) || cache.contains(key))) {

                    cache.setState(key, CacheItem.State.ERROR);

                    String error_message = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.ERROR_MESSAGE");

                    if (error_message != null && error_message.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILE", error_message);
                        broadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }
                }
                if (key != null && key.length() > 0) {

                    if ((is_current_filename) || isPendingDownload(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Strictly greater, so equal timestamps count as saved; with a change at 5000 and lastSaveTime
     * 5000 nothing is written.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Empty means no cache key is selected yet; switchCacheKey skips the save in that case, and
     * startCacheSaver ignores empty names.
     */
    private String currentKey = "";

    /**
     * Null until onCreate sets it to ""; String.equals with a null argument returns false, so
     * startCacheLoader works either way.
     */
    private String loadingFilename;
    private String nextKey = "";
    /**
     * The file name of the save in flight, or "" when none; only saver events naming it are
     * accepted.
     */
    private String savingFilename;

    /**
     * Shared by every map this service selects; reports each item deletion as a DELETED broadcast,
     * or as an ERROR carrying the formatted message when it failed.
     */
    private AudioCacheMap.ItemDeleteListener deleteListener =
            new AudioCacheMap.ItemDeleteListener() {
                @Override
                public void onItemDeleted(String key, String filename, boolean success) {
                    if (success) {
                        broadcastDeleted(key, filename);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                    }
                }
            };

    // Main cache map for the currently selected cache key
    private AudioCacheMap cache = new AudioCacheMap(
            DEFAULT_CACHE_SIZE,
            deleteListener
    );


    /**
     * Each status change from the current map stamps lastChangeTime, which is what marks the cache
     * as unsaved, then sends STATUS_CHANGE with the state name and the key in FILE.
     */
    private CacheOperations.CacheStatusListener statusChangeListener =
            new CacheOperations.CacheStatusListener() {
                @Override
                public void onStatusChange(String key, CacheItem.State state) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.STATUS", state.name());
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    // The extra listener is called only when set, after the broadcast has gone
                    // out.
                    if (statusListener != null) {
                        statusListener.onStatusChange(key, state);
                    }
                }
            };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads counted as in progress; null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Returns false for a null key or a null set instead of failing.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private CacheOperations.CacheStatusListener statusListener;

    /**
     * Built once and reused for every notification, so settings from earlier calls remain; a
     * progress bar set during PROGRESS is still on the builder when download() builds its next
     * notification with only setContentText.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    // Counts the download and keeps the service in foreground mode
    private void startDownloadForeground(Notification notification) {

        // Each call adds one to the count and posts the notification again under the same id; a
        // later startForeground with that id only updates the notification.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set in onCreate; every broadcast here goes through LocalBroadcastManager, so it reaches only
     * receivers in this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * An empty or null key does nothing; a null map removes the entry for the key instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String key, AudioCacheMap cache_map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache_map != null) {
                cacheMaps.put(key, cache_map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, an unset registry or an unregistered key.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * apply() writes the flag asynchronously; nothing shown here ever clears it, so a marked key
     * stays skipped by preloadCache across restarts.
     */
    private static void markNotFound(Context context, String key) {

        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pedit = prefs.edit();
                if (pedit != null) {
                    pedit.putBoolean(PREFS_NOTFOUND_PREFIX+key, true);
                    pedit.apply();
                }
            }
        }
    }

    private void startCacheSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A repeat request for the save already in flight is dropped without moving
            // saveStartTime; a request for another name replaces savingFilename, after which
            // events for the earlier save are ignored.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map is put in the static
                // registry under that name before the saver is started.
                registerCache(filename, map);
                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded when the save starts; the SAVED handler copies it into lastSaveTime, so
                // changes made after this moment stay unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Select cache map referenced by the given cache key, by either loading or creating it
    private void selectCache(String selected_cache_key, boolean save_current) {

        // Select new cache
        AudioCacheMap existing_cache = getRegisteredCache(selected_cache_key);

        // The new map is registered before loading starts. When LOADED arrives for this key,
        // selectCache finds it and takes the other branch.
        if (existing_cache == null) {
            // The outgoing map is kept so that with save_current its items can be carried into the
            // new map; switchCacheKey uses this on the first switch, when the unnamed initial map
            // has no key to save under.
            AudioCacheMap previous = cache;
            // Need to create new cache map, and mark it as the current
            cache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    deleteListener
            );
            if (save_current && previous != null) {
                cache.mergeFrom(previous);
            }
            // The new map already received deleteListener through its constructor; only the status
            // listener has to be attached here.
            cache.statusListener = statusChangeListener;
            registerCache(selected_cache_key, cache);

            // And trigger cache loading
            startCacheLoader(selected_cache_key);

        } else {
            // Mark as the current cache
            existing_cache.deleteListener = deleteListener;
            // Both listeners are attached again because a registered map may have been created
            // elsewhere or detached by onDestroy.
            existing_cache.statusListener = statusChangeListener;

            if (save_current && cache != null && existing_cache != cache) {
                existing_cache.mergeFrom(cache);
            }

            cache = existing_cache;
        }

        // currentKey changes right away, even while the load for a new map is still running.
        currentKey = selected_cache_key;
    }

    // Saves the current cache map before switching to the cache map of the given key
    public final void switchCacheKey(final String key) {
        // Switching to the key already selected does nothing, so the current map is neither saved
        // nor reloaded.
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                // The save starts before selectCache replaces cache, because saveCache saves
                // whatever map is current at the call; reversing the order would write the new map
                // under the old key.
                if (currentKey != null && currentKey.length() > 0) {
                    registerCache(currentKey, cache);
                    saveCache(currentKey);

                } else {
                    // First time there won't be anything to save
                    selectCache(key, true);
                    return;
                }
            }
            // save_current false keeps the items of the map just saved out of the newly selected
            // map.
            selectCache(key, false);
        }
    }

    final void startCacheLoader(String filename) {
        // A second request for the load already in flight is dropped; unlike the saver and
        // updater, the loader is started with plain startService.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // A load that starts for the queued nextKey also clears the queue, so the saver
            // receiver does not start it again.
            if (filename.equals(nextKey)) {
                nextKey = "";
            }
        }
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.LOADED");
        // Intent categories must all appear in a filter for it to match, so CATEGORY_DEFAULT is
        // added to fit filters that list it, as this service's own receivers do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file is already present and no overwrite was asked for, in place
     * of starting a download.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so receivers get no key or detail;
     * broadcastErrorMessage sends both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.welnovia.djkopidangdutviralremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Whatever the name, the map saved is the current one; a SAVE_CACHE request naming "backup"
     * writes the current map's items under "backup" and registers it under that name too.
     */
    private void saveCache(String filename) {
        startCacheSaver(filename, cache);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // The map is also replaced when it is AudioCacheMap.EMPTY, so the service never starts on
        // that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    deleteListener
            );
        }
        cache.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter downloader_filter = new IntentFilter("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.DOWNLOADED");
            downloader_filter.addAction("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.DOWNLOADING");
            downloader_filter.addAction("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.PROGRESS");
            downloader_filter.addAction("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.CANCELLED");
            downloader_filter.addAction("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast.ERROR");
            downloader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloader_filter);
        }

        if (saverReceiver == null) {
            IntentFilter saver_filter = new IntentFilter("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.SAVED");
            saver_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.CANCELLED");
            saver_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast.ERROR");
            saver_filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saver_filter);
            // The in-flight file names are reset together with registering their receivers, so no
            // stale load or save blocks a new one.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loader_filter = new IntentFilter("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.LOADED");
            loader_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loader_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.CANCELLED");
            loader_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast.ERROR");
            loader_filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loader_filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updater_filter = new IntentFilter("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.SAVED");
            updater_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.CANCELLED");
            updater_filter.addAction("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast.ERROR");
            updater_filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updater_filter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so that no further events change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was just cleared, so this save is never blocked as a duplicate, but its
        // result broadcast is no longer received here.
        saveIfChanged();

        // Listeners are detached so the map, which may stay in the static registry, no longer
        // calls into this service; with cache null, the accessors below return their empty
        // defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The item setters below all forward to the current map and do nothing once onDestroy has set
     * it to null.
     */
    public final void setItemProgress(String key, int total_bytes) {
        if (cache != null) {
            cache.setProgress(key, total_bytes);
        }
    }

    public final void setItemStateWithProgress(String key, int total_bytes, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressAndState(key, total_bytes, state);
        }
    }

    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    // On demand download
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent itemIntent) {

        // A key already pending returns true with no new download and no change to the count.
        if (isPendingDownload(key)) {
            return true;
        }

        String message = "";
        // The notification is built before any checks; it is used only if a download actually
        // starts.
        Notification notification = getNotificationBuilder()
                .setContentText(message)
                .build();

        if (cache != null) {
            if (key != null && key.length() > 0) {
                // overwrite only decides whether this check runs; an item flagged cached whose
                // file is missing falls through and is downloaded again.
                if (!overwrite && cache.isCached(key)) {
                    String url = cache.getPath(key);
                    File f = new File(url);
                    if (f.exists()) {
                        // Item is already in the cache
                        cache.setState(key, CacheItem.State.READY);
                        broadcastAlreadyInCache(key, url);
                        return true;
                    }
                }
                // Without a network nothing changes and the method returns false, as it does for a
                // null or empty key or a null map.
                if (NetworkChecker.isAvailable()) {
                    // Set the item state to queued, the item was added to the download queue
                    cache.setState(key, CacheItem.State.QUEUED);

                    File cache_dir = new File(cache.getDirectory());
                    // mkdirs makes any missing parent directories and returns false, which is
                    // ignored, when the directory already exists.
                    cache_dir.mkdirs();

                    // The destination is stored in the map before the request is built, so the
                    // TO_PATH extra reads the path just set.
                    String to_path = cache.createPath(key);
                    cache.setPath(key, to_path);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this key back, so FileDownloaderReceiver can tell
                    // whether the result belongs to the current map; if the key has changed by
                    // then, the result goes to AudioCacheUpdater for this key.
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TIMESTAMP", System.currentTimeMillis());
                    if (itemIntent != null) {
                        intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY_INTENT", itemIntent);
                    }

                    // The downloader always receives false here, whatever the overwrite argument.
                    intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.OVERWRITE", false);

                    ArrayList<String> unaccepted_types = new ArrayList<>();
                    unaccepted_types.add("text/html");
                    intent.putStringArrayListExtra("com.welnovia.djkopidangdutviralremix.extra.UNACCEPTABLE_MIME_TYPES", unaccepted_types);

                    // The count and foreground state are set before the downloader starts, and the
                    // key is marked pending after, so a repeated call returns early at the pending
                    // check.
                    startDownloadForeground(notification);
                    startService(intent);

                    addPendingDownload(key);

                    return true;
                }
            }
        }
        return false;
    }

    // Add item to download queue, with default parameters
    public final boolean queueDownload(String key) {
        // No overwrite, no autoplay and no PendingIntent; returns whatever download returns.
        return download(key, false, false, null);
    }

    public final void cancelDownload(String key) {

        if (cache != null && key != null && key.length() > 0) {

            CacheItem.State itemstate = cache.getState(key);

            // Only queued or downloading items get a cancel request; the count and pending set
            // change only when the downloader's CANCELLED broadcast arrives in
            // FileDownloaderReceiver.
            if (itemstate == CacheItem.State.QUEUED || itemstate == CacheItem.State.DOWNLOADING) {

                Intent intent = new Intent("com.welnovia.djkopidangdutviralremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI", key);
                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String key) {

        // Returns false, doing nothing, without a map, with an empty key, without a network, or
        // when the item is not flagged cached.
        if (cache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {

            if (cache.isCached(key)) {

                final String path = cache.getPath(key);

                if (path != null && path.length() > 0) {

                    File f = new File(path);
                    // When the file exists, the flags change and DELETED is sent only after the
                    // background task succeeds; the method returns true before that happens.
                    if (f.exists()) {

                        // Delete in an async task, so this doesn't block the main thread
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    cache.setCached(key, false);
                                    cache.setState(key, CacheItem.State.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                    } else {
                        // The file does not need to be deleted, just update the cache map
                        cache.setCached(key, false);
                        cache.setState(key, CacheItem.State.READY);
                    }
                }

                // Also returned for a cached item with an empty path, where nothing is changed.
                return true;
            }

        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        // After onDestroy the accessors return an empty item, false or "" instead of reading a
        // map.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final void preloadCache(String key) {
        if (key.length() > 0) {
            // Only start the cache load operation if the file was not marked as not found
            boolean not_found = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    not_found = prefs.getBoolean(PREFS_NOTFOUND_PREFIX+key, false);
                }
            }
            // Example: with "notfound_old" set, preloadCache("old") does nothing; the current key
            // is never preloaded because its merge would delete the file in use.
            if (!not_found && !key.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", key);
                // This load is not tracked in loadingFilename, so startCacheLoader's duplicate
                // check does not apply; its LOADED event takes the merge branch of
                // AudioCacheLoaderReceiver.
                intent.putExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond getting the service created and running.
        if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.START")) {

        } else if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
            // If no filename is given, use the current one
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            boolean only_if_changed = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the current map is written even when nothing has changed
            // since the last save.
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            startCacheLoader(filename);
        } else if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY", false);
            PendingIntent itemIntent = intent.getParcelableExtra("com.welnovia.djkopidangdutviralremix.extra.AUTOPLAY_INTENT");

            // The result is discarded; failures show up only as the absence of broadcasts and
            // state changes.
            download(key, overwrite, autoplay, itemIntent);

        } else if (action.equals("com.welnovia.djkopidangdutviralremix.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
            deleteItem(key);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

}
