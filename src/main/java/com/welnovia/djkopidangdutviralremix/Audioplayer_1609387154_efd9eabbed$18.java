package com.welnovia.djkopidangdutviralremix;

/**
 * Shows dialog 2 with only the item's title and path. Artist, album, year and comment are blanked,
 * as in the null-trackInfo case of $17.
 */
final class Audioplayer_1609387154_efd9eabbed$18 implements Runnable {
    final Audioplayer_1609387154_efd9eabbed this$0;
    final AudioItem val$item;
    
    Audioplayer_1609387154_efd9eabbed$18(final Audioplayer_1609387154_efd9eabbed this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopProgressUpdates();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.applyTrackInfo();
        this.this$0.showTrackInfo = true;
        this.this$0.refreshControls();
        this.this$0.showDialog(2);
    }
}
