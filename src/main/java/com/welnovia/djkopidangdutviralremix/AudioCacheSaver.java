/*
 * Persists the map that AudioCacheService has registered under the requested file name, then
 * reports SAVED or ERROR by local broadcast. The service runs in the foreground with an ongoing
 * "saving cache" notification, which AudioCacheUpdater reuses. Requests are handled one at a time
 * on the IntentService worker thread.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so both services can be in the foreground at once
     * without replacing each other's notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the saver and the updater, in AudioCacheService's channel
    static Notification getNotification(Context context) {
        // "audio_cache" is the notification channel id; setOngoing keeps the notification from
        // being swiped away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(NOTIFICATION_ID, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        // ERROR is the default, so it covers both a write failure and a name that has no
        // registered map.
        String event = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                event = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.welnovia.djkopidangdutviralremix.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.welnovia.djkopidangdutviralremix.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
