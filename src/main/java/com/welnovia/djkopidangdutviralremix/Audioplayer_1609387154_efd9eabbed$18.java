package com.welnovia.djkopidangdutviralremix;

/**
 * Shows the track info dialog with only the item's title and path. Artist, album, year and comment are blanked,
 * as in the null-trackInfo case of $17.
 */
final class Audioplayer_1609387154_efd9eabbed$18 implements Runnable {
    final Audioplayer_1609387154_efd9eabbed owner;
    final AudioItem item;
    
    Audioplayer_1609387154_efd9eabbed$18(final Audioplayer_1609387154_efd9eabbed owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.showTrackInfo = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
