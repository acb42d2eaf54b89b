package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609387154_efd9eabbed$17 implements TrackInfoCallback {
    final Audioplayer_1609387154_efd9eabbed owner;

    final AudioItem item;

    Audioplayer_1609387154_efd9eabbed$17(final Audioplayer_1609387154_efd9eabbed owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The getting-track-info dialog is removed before the track info dialog is shown. Title and
        // path always come from the item, never from trackInfo.
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // showTrackInfo is set before the track info dialog is shown.
        owner.showTrackInfo = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
