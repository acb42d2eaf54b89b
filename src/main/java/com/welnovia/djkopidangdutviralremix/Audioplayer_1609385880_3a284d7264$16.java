/*
 * Forwards track lookup results for one audio item to its owning player, and keeps error messages
 * for two codes.
 */
package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609385880_3a284d7264$16 implements TrackEvents.TrackListener {
    final Audioplayer_1609385880_3a284d7264 owner;
    final AudioItem item;

    Audioplayer_1609385880_3a284d7264$16(Audioplayer_1609385880_3a284d7264 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        // The item given at construction is passed along, pairing the result with the item it was
        // created for.
        owner.setTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only no-tags and unreadable errors keep their message. Other codes are ignored.
        if (code == TrackEvents.ERROR_NO_TAGS || code == TrackEvents.ERROR_UNREADABLE) {
            owner.lastStatusMessage = message;
        }
    }
}
