/*
 * Runs on the outer activity to swap the progress dialog for the track info dialog, with artist,
 * album, genre and comment blank and title and description from the item, then marks track info as
 * showing and refreshes controls.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * Fallback that opens the track info dialog with only the item's title and description.
 */
final class Audioplayer_1609385211_2363b4d2ad$18 implements Runnable {
	final Audioplayer_1609385211_2363b4d2ad outer;
	final AudioItem item;
	Audioplayer_1609385211_2363b4d2ad$18(Audioplayer_1609385211_2363b4d2ad outer, AudioItem item) 
	{
		this.outer = outer;
		this.item = item;
	}
	@Override
	public void run() {
		outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		outer.stopProgressUpdates();
		outer.dialogTitle = item.title;
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogGenre = "";
		outer.dialogComment = "";
		outer.dialogDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshControls();
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
