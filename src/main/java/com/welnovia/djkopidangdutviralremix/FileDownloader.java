/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread and reports each
 * stage by a local broadcast whose action ends in CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR. A CANCEL intent only records a time in cancelTimes, on the main thread; onHandleIntent
 * checks that map before connecting and again before writing each buffer. Data goes to a .tmp file
 * beside TO_PATH and is renamed into place only when the download is complete, and a cancel or an
 * IOException after that point deletes the temp file.
 */
package com.welnovia.djkopidangdutviralremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on its worker thread. Every
 * broadcast carries the extras of the request it answers.
 */
public class FileDownloader extends IntentService {

    /**
     * The TIMESTAMP of the last CANCEL of each URI. A download requested at or before it is
     * cancelled, whether it is queued or running.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent is handled; broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would reach this intent
        // only after the running download finishes.
        if (intent != null && "com.welnovia.djkopidangdutviralremix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A later CANCEL for the same URI overwrites the earlier time. Without a TIMESTAMP
            // extra the time is 0, so only requests stamped 0 or less count as cancelled.
            cancelTimes.put(intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI"),
                    intent.getLongExtra("com.welnovia.djkopidangdutviralremix.extra.TIMESTAMP", 0));
        }
        // super still queues the CANCEL intent for onHandleIntent, which is why that method skips
        // any intent that has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For example, a cancel at 200 cancels requests stamped 150 and 200, but not one stamped 250
     * that was made after it.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Copies every extra of the request, so receivers can match a reply to its download by
     * FROM_URI and TIMESTAMP.
     */
    private Intent reply(String event, Intent request) {
        Intent intent = new Intent("com.welnovia.djkopidangdutviralremix.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void broadcastError(Intent request, String message) {
        broadcaster.sendBroadcast(reply("ERROR", request)
                .putExtra("com.welnovia.djkopidangdutviralremix.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent has done its work in onStartCommand
        if (intent == null || intent.getAction() != null) {
            // A download request must therefore carry no action at all; any intent with an action
            // is dropped here.
            return;
        }
        String uri = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.FROM_URI");
        String to_path = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.welnovia.djkopidangdutviralremix.extra.TIMESTAMP", 0);
        // Checked before connecting, so a download cancelled while it waited in the queue never
        // opens a connection.
        if (isCancelled(uri, timestamp)) {
            broadcaster.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(reply("DOWNLOADING", intent));

        // The item's temp path (see AudioCacheMap.setPath): the file at to_path stays whole until
        // the download is complete
        File temp = new File(to_path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.welnovia.djkopidangdutviralremix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode makes the request. Any code other than 200 ends the download as an
            // ERROR before the temp file is created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed_http, code));
                return;
            }
            // For example "text/html; charset=utf-8" is compared as "text/html"
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.welnovia.djkopidangdutviralremix.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type, trimmed and lowercased, is compared: "Audio/MPEG ; x=1" is
            // checked as "audio/mpeg". The list must hold lowercase entries to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, getString(R.string.unacceptable_mime_type, type));
                return;
            }
            // -1 when the server sends no length, and then TOTAL_BYTES is left out of progress
            // broadcasts.
            long total = connection.getContentLength();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // Creates the temp file, or empties it if one is left from an earlier attempt.
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel takes effect within one 8192-byte
                    // buffer.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress broadcasts a second. An unknown total is left out.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progress = reply("PROGRESS", intent)
                                .putExtra("com.welnovia.djkopidangdutviralremix.extra.PROGRESS_BYTES", bytes);
                        if (total >= 0) {
                            progress.putExtra("com.welnovia.djkopidangdutviralremix.extra.TOTAL_BYTES", total);
                        }
                        broadcaster.sendBroadcast(progress);
                    }
                }
            } finally {
                // Runs even when the loop throws. An IOException from close then reaches the outer
                // catch, which deletes the temp file.
                out.close();
                in.close();
            }
            if (cancelled) {
                temp.delete();
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
            } else if (temp.renameTo(new File(to_path))) {
                broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                // Sends this failure through the catch below, so the temp file is deleted and
                // ERROR carries this message.
                throw new IOException("Unable to move the download to " + to_path);
            }
        } catch (IOException e) {
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or MIME type.
                connection.disconnect();
            }
        }
    }
}
