/*
 * Single-method callback through which one TrackInfo is delivered to its receiver.
 */
package com.welnovia.djkopidangdutviralremix;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
