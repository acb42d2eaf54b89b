package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$17 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audioplayer_1609386712_d3ec8a44f6 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopProgressUpdates();
        this$0.itemName = val$item.title;
        if (trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            // A null result clears artist, album and genre to empty strings, never to null.
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.comment = "";
        this$0.itemPath = val$item.path;
        this$0.applyTrackInfo();
        // infoLoaded is set after the fields are filled, and before refreshControls runs and dialog 2
        // opens.
        this$0.infoLoaded = true;
        this$0.refreshControls();
        this$0.showDialog(2);
    }

    Audioplayer_1609386712_d3ec8a44f6$17(Audioplayer_1609386712_d3ec8a44f6 audioplayer_1609386712_d3ec8a44f6, AudioItem audioitem)
    {
        this$0 = audioplayer_1609386712_d3ec8a44f6;
        val$item = audioitem;
    }
}
