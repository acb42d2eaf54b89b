/*
 * Runnable bound to one AudioItem that finishes the track info request with no tags: it closes the
 * waiting dialog, stops progress updates, fills the owner's fields with the item's title and path
 * and blank artist, album, genre and comment, then refreshes the controls and opens the track info
 * dialog.
 */
package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609386712_d3ec8a44f6$18
    implements Runnable
{
    final AudioItem item;
    final Audioplayer_1609386712_d3ec8a44f6 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
        owner.stopProgressUpdates();
        owner.itemName = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.itemPath = item.path;
        owner.applyTrackInfo();
        owner.infoLoaded = true;
        owner.refreshControls();
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1609386712_d3ec8a44f6$18(Audioplayer_1609386712_d3ec8a44f6 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
