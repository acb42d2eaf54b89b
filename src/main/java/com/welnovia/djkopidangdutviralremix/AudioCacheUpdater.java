/*
 * Handles SET_DOWNLOADED requests for a download that belongs to a cache file other than the
 * current one. It marks the key as cached and DOWNLOADED with its final path, then writes that
 * file. It works on the registered map when there is one, otherwise on a map read from disk, or an
 * empty one if the file does not exist yet. A SAVED or ERROR broadcast then carries all of the
 * request's extras back. It runs in the foreground, with the same notification as AudioCacheSaver.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache key stopped being the current one, in the
 * cache file AUDIO_CACHE_FILENAME it was started for.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.KEY");
        String event = "SAVED";
        try {
            // A map still registered for the file is the one switching back to it takes, so it is
            // updated too; without one, the file is read.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                // A map built here has no listeners, so setState below tells no one. It is dropped
                // after the write.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // The file is made by the write below
                }
            }
            // setPath also derives tempPath as PATH plus ".tmp".
            map.setPath(key, intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.PATH"));
            map.setCached(key, true);
            // On a registered map, its status listener, if set, is told of the change right away.
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        // The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT of the request
        Intent reply = new Intent("com.welnovia.djkopidangdutviralremix.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
