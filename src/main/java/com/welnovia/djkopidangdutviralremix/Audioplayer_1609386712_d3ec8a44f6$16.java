package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$16 implements TrackEvents.TrackListener
{
    final AudioItem val$item;
    final Audioplayer_1609386712_d3ec8a44f6 this$0;

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        // Forwards the result together with the item captured at construction.
        this$0.setTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message. Any other code is ignored.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }

    Audioplayer_1609386712_d3ec8a44f6$16(Audioplayer_1609386712_d3ec8a44f6 audioplayer_1609386712_d3ec8a44f6, AudioItem audioitem)
    {
        this$0 = audioplayer_1609386712_d3ec8a44f6;
        val$item = audioitem;
    }
}
