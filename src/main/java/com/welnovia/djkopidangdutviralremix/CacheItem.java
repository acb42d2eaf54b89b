/*
 * Holds the cache record of one track: its final and temporary paths, whether it is cached, how
 * many bytes have been downloaded, and where it is in the download cycle.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * One track of the cache.
 */
public class CacheItem {

    public enum State {
        /**
         * A new item starts in READY; the rest follow a download from queue to outcome.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";

    // Where FileDownloader writes the file before it takes the place of path
    public String tempPath = "";

    /**
     * Set apart from state, so an item can keep a cached file while its state changes.
     */
    public boolean cached;

    // Downloaded bytes
    public int progress;

    public State state = State.READY;

    // A new item each time, so a caller can't change the one another caller got
    public static CacheItem empty() {
        return new CacheItem();
    }
}
