/*
 * Loads one cache file on the IntentService worker thread. A fresh map, sized by
 * AudioCacheService.getDefaultCacheSize() and with no delete listener, is filled by
 * AudioCacheMap.read. It is registered with AudioCacheService only when reading succeeds. Every
 * request ends in one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, so
 * listeners hear about missing files and broken JSON as well as success.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's private files into a new map and registers it
 * under that name with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
        String event;
        try {
            // A failed read throws before registerCache, so a half-read map is never registered
            // and any map already registered under this name stays.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(this, filename);
            AudioCacheService.registerCache(filename, map);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent reply = new Intent("com.welnovia.djkopidangdutviralremix.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back to the receiver, and is false when the request
        // lacks it; nothing here acts on it.
        reply.putExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.welnovia.djkopidangdutviralremix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
