/*
 * Immutable pairing of a read's TrackInfo with a failure flag; only code in this package can build
 * one.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * The end of one tag read: info is null when the file has no tags, failed is true when the file
 * could not be read at all.
 */
public class TrackResult {
    public final TrackInfo info;
    public final boolean failed;

    TrackResult(TrackInfo info, boolean failed) {
        this.info = info;
        this.failed = failed;
    }
}
