package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609387154_efd9eabbed$17 implements TrackInfoCallback {
    final Audioplayer_1609387154_efd9eabbed this$0;

    final AudioItem val$item;

    Audioplayer_1609387154_efd9eabbed$17(final Audioplayer_1609387154_efd9eabbed this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and path always come from the item,
        // never from trackInfo.
        this.this$0.removeDialog(3);
        this.this$0.stopProgressUpdates();
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.applyTrackInfo();
        // showTrackInfo is set before showDialog(2) is called.
        this.this$0.showTrackInfo = true;
        this.this$0.refreshControls();
        this.this$0.showDialog(2);
    }
}
