package com.welnovia.djkopidangdutviralremix;

// Shows the track info dialog with the item's own details only

final class Audioplayer_1609385880_3a284d7264$18 implements Runnable {
    final Audioplayer_1609385880_3a284d7264 owner;
    final AudioItem item;

    Audioplayer_1609385880_3a284d7264$18(Audioplayer_1609385880_3a284d7264 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Unlike the lookup callback, this has no track info, so artist, album, genre and comment
        // are always blank. The getting-track-info dialog is removed before the track info dialog
        // is shown.
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingInfo = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
