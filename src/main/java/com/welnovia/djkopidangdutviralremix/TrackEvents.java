/*
 * Reads the artist, album, genre and year tags of a file with MediaMetadataRetriever, on a new
 * thread for each read, and hands the result to a TrackListener. readTags checks that the file
 * exists, opens it, maps absent tags to empty strings, and chooses between a TrackInfo result and
 * one of the error codes. onError and onTrackResult for a read both run on that worker thread.
 */
package com.welnovia.djkopidangdutviralremix;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a cached track on a worker thread. A read reports a failure through onError
 * first, and always ends in one onTrackResult.
 */
public final class TrackEvents {

    /** The file can't be opened or read by the retriever. */
    public static final int ERROR_UNREADABLE = -1;
    /** The file is no longer where the cache says. */
    public static final int ERROR_MISSING = -2;
    /** The file was read but holds none of the tags. */
    public static final int ERROR_NO_TAGS = -3;

    public interface TrackListener {
        void onTrackResult(TrackResult result);

        void onError(String message, int code);
    }

    private TrackEvents() {
    }

    /**
     * Returns at once; both listener callbacks run on the new thread, so a listener that touches
     * views must move to the main thread itself.
     */
    static void read(final String path, final TrackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onTrackResult(readTags(path, listener));
            }
        }, "TrackEvents").start();
    }

    private static TrackResult readTags(String path, TrackListener listener) {
        if (!new java.io.File(path).exists()) {
            listener.onError("No file at " + path, ERROR_MISSING);
            // A missing file and an unreadable one both yield a null TrackInfo with true; a file
            // with no tags yields false.
            return new TrackResult(null, true);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Empty only when all four tags are empty: "" + "" + "Pop" + "" is "Pop", which counts
            // as tagged. The title is never read.
            if ((info.artist + info.album + info.genre + info.year).isEmpty()) {
                listener.onError("No tags in " + path, ERROR_NO_TAGS);
                return new TrackResult(null, false);
            }
            return new TrackResult(info, false);
        } catch (RuntimeException e) {
            // Catches failures of setDataSource and of extraction. String.valueOf turns a null
            // message into "null".
            listener.onError(String.valueOf(e.getMessage()), ERROR_UNREADABLE);
            return new TrackResult(null, true);
        } finally {
            // Any failure in release is ignored so that it can't replace the result already
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // An absent tag reads as "" rather than null, which keeps the concatenation test above
        // from seeing "null".
        return value != null ? value : "";
    }
}
