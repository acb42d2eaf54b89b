/*
 * Callback bound to one AudioItem that, once track info arrives, closes the waiting dialog, stops
 * progress updates, copies the item's title and path plus any artist, album and genre into the
 * owner's fields, then applies them, refreshes the controls and opens the track info dialog.
 */
package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1609386712_d3ec8a44f6 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.itemName = item.title;
        // A null result leaves the item's title and path in place but blanks the three tag fields.
        if (trackinfo != null)
        {
            owner.artist = trackinfo.artist;
            owner.album = trackinfo.album;
            owner.genre = trackinfo.genre;
        } else
        {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // The comment is cleared whether or not info was found.
        owner.comment = "";
        owner.itemPath = item.path;
        owner.applyTrackInfo();
        // infoLoaded is set after the fields are filled, and before refreshControls runs and the
        // track info dialog opens.
        owner.infoLoaded = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1609386712_d3ec8a44f6$17(Audioplayer_1609386712_d3ec8a44f6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
