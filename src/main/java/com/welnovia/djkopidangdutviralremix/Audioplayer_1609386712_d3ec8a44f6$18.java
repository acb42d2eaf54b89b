package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$18
    implements Runnable
{
    final AudioItem val$item;
    final Audioplayer_1609386712_d3ec8a44f6 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.stopProgressUpdates();
        // Only name and path are set here, and the other fields are cleared to empty strings.
        this$0.itemName = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.itemPath = val$item.path;
        this$0.applyTrackInfo();
        this$0.infoLoaded = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }

    Audioplayer_1609386712_d3ec8a44f6$18(Audioplayer_1609386712_d3ec8a44f6 audioplayer_1609386712_d3ec8a44f6, AudioItem audioitem)
    {
        this$0 = audioplayer_1609386712_d3ec8a44f6;
        val$item = audioitem;
    }
}
