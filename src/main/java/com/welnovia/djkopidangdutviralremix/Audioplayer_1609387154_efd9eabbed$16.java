package com.welnovia.djkopidangdutviralremix;

/**
 * Listener bound to one AudioItem. It records selected errors on this$0 and passes results along
 * with that item.
 */
final class Audioplayer_1609387154_efd9eabbed$16 implements TrackEvents.TrackListener {
    final Audioplayer_1609387154_efd9eabbed this$0;
    final AudioItem val$item;
    
    Audioplayer_1609387154_efd9eabbed$16(final Audioplayer_1609387154_efd9eabbed this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastTrackError = message;
        }
    }
    
    @Override
    public final void onTrackResult(final TrackResult trackResult) {
        this.this$0.setTrackInfo(this.val$item, trackResult);
    }
}
