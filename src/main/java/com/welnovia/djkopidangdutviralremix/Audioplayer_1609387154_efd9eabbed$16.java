package com.welnovia.djkopidangdutviralremix;

/**
 * Listener bound to one AudioItem. It records selected errors on owner and passes results along
 * with that item.
 */
final class Audioplayer_1609387154_efd9eabbed$16 implements TrackEvents.TrackListener {
    final Audioplayer_1609387154_efd9eabbed owner;
    final AudioItem item;
    
    Audioplayer_1609387154_efd9eabbed$16(final Audioplayer_1609387154_efd9eabbed owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only no-tags and unreadable errors record the message. Every other code is ignored.
        if (code == TrackEvents.ERROR_NO_TAGS || code == TrackEvents.ERROR_UNREADABLE) {
            owner.lastTrackError = message;
        }
    }
    
    @Override
    public final void onTrackResult(final TrackResult trackResult) {
        owner.setTrackInfo(item, trackResult);
    }
}
