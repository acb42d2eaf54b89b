/*
 * Holds cache items in a LinkedHashMap kept in access order. A put that takes the map over its
 * limit evicts the least recently used entry and deletes that entry's file in the background. The
 * helper services fill the map from a JSON file with read, change it through the setters (which
 * can tell a status listener), and persist it with write. The JSON file keeps the least recently
 * used item first, so a read restores the eviction order. Only path and cached are stored; state
 * and progress live only in memory.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file by key, the track's URL. Past maxItems the least recently used
 * item is dropped and its file deleted. The helper services read and write it on their worker
 * threads, so every method holds the map's lock.
 */
public class AudioCacheMap {

    public interface ItemDeleteListener {
        void onItemDeleted(String key, String filename, boolean success);
    }

    /**
     * With maxItems 0, every put leaves size 1, which is above 0, so the new entry is evicted at
     * once; EMPTY never keeps items and its getters fall back to CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setState while the map's lock is held.
     */
    public CacheOperations.CacheStatusListener statusListener;

    public ItemDeleteListener deleteListener;

    // In access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order: every get, including the read-only
        // getItem, moves the entry to the end, so a lookup counts as a use for eviction.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. For example, with maxItems 3, the fourth
                // distinct key makes size 4, which is above 3, so the eldest entry goes.
                if (size() <= maxItems) {
                    return false;
                }
                final String key = eldest.getKey();
                final String path = eldest.getValue().path;
                // The entry is removed whether or not a file exists. Deletion runs in
                // DeleteFileTask off the lock, so the listener only hears about it later, and only
                // when there was a file to delete.
                if (path.length() > 0 && new File(path).exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // The field is read when the delete completes, so a listener set after
                            // construction still receives evictions.
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onItemDeleted(key, path, result);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    // The item of key, added if missing
    private CacheItem item(String key) {
        // Not synchronized itself: only the synchronized setters call it. Adding a new key here
        // can evict another entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key is not added, so the getters never grow the map or cause an eviction.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // The temporary download path is the final path plus ".tmp", e.g. "/c/audio/x.mp3" gives
        // "/c/audio/x.mp3.tmp".
        item.tempPath = path + ".tmp";
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChange(key, state);
        }
    }

    /**
     * Progress is set before setState, so the status listener already sees the new progress.
     */
    public synchronized void setProgressAndState(String key, int progress, CacheItem.State state) {
        item(key).progress = progress;
        setState(key, state);
    }

    /**
     * The app's cache directory: Android sets java.io.tmpdir to it when the app starts, so no
     * Context is needed.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A name made from the key, keeping the extension of the URL (e.g. ".mp3")
    public String createPath(String key) {
        // A name-based UUID: the same URL always maps to the same file name. getBytes uses the
        // platform default charset.
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // getFileExtensionFromUrl gives "" when the URL has no extension, and then the name has no
        // dot.
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    // The items of other take the place of this map's items with the same key
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Locks this map first, then other. The same CacheItem objects become shared by both
            // maps, and each put can evict this map's least recently used entries.
            items.putAll(other.items);
        }
    }

    /**
     * A cache file holds one JSON object: each key gives {"path": ..., "cached": ...}, the least
     * recently used first.
     */
    public synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating entrySet does not change access order, so the file lists items from least to
        // most recently used.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            json.put(entry.getKey(), new JSONObject()
                    .put("path", entry.getValue().path)
                    .put("cached", entry.getValue().cached));
        }
        // MODE_PRIVATE replaces any previous contents of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Adds the items of a file that write made. A missing file throws FileNotFoundException.
    public synchronized void read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // The whole file is read into memory; an empty file gives an empty string, which the
        // JSONObject constructor rejects with a JSONException.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // setPath also resets tempPath. Keys already in the map keep their state and progress
            // but get the file's path and cached flag. New keys become the most recent and may
            // evict older ones.
            setPath(key, json.getJSONObject(key).getString("path"));
            setCached(key, json.getJSONObject(key).getBoolean("cached"));
        }
    }
}
