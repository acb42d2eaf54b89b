package com.welnovia.djkopidangdutviralremix;

// Shows the track info dialog, filled from the looked-up track info when there is one

final class Audioplayer_1609385880_3a284d7264$17 implements TrackInfoCallback {
    final Audioplayer_1609385880_3a284d7264 owner;
    final AudioItem item;

    Audioplayer_1609385880_3a284d7264$17(Audioplayer_1609385880_3a284d7264 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // The getting-track-info dialog is removed before the track info dialog is shown.
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.infoTitle = item.title;
        // A null track leaves artist, album and genre as empty strings rather than null. Every
        // info field is reset, so nothing from an earlier track carries over.
        if (track != null) {
            owner.infoArtist = track.artist;
            owner.infoAlbum = track.album;
            owner.infoGenre = track.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingInfo = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
