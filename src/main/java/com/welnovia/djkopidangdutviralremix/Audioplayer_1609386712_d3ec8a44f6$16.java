/*
 * Listener bound to one AudioItem and its owning player: each track result is handed to the
 * owner's setTrackInfo together with that item, and for two error codes the message is kept in the
 * owner's errorMessage field.
 */
package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$16 implements TrackEvents.TrackListener
{
    final AudioItem item;
    final Audioplayer_1609386712_d3ec8a44f6 owner;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        owner.setTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only no-tags and unreadable errors keep the message. Any other code is ignored.
        if (code == TrackEvents.ERROR_NO_TAGS || code == TrackEvents.ERROR_UNREADABLE)
        {
            owner.errorMessage = message;
        }
    }

    Audioplayer_1609386712_d3ec8a44f6$16(Audioplayer_1609386712_d3ec8a44f6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
