package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609385211_2363b4d2ad$17 implements TrackInfoCallback {
	final Audioplayer_1609385211_2363b4d2ad outer;
	final AudioItem item;
	Audioplayer_1609385211_2363b4d2ad$17(Audioplayer_1609385211_2363b4d2ad outer, AudioItem item) 
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Closes the getting-track-info dialog and opens the track info dialog, filled from the track
	 * info. Null info gives empty artist, album and genre.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		outer.stopProgressUpdates();
		outer.dialogTitle = item.title;
		if (trackInfo != null) {
			outer.dialogArtist = trackInfo.artist;
			outer.dialogAlbum = trackInfo.album;
			outer.dialogGenre = trackInfo.genre;
		} else {
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
			outer.dialogGenre = "";
		}
		outer.dialogComment="";
		outer.dialogDescription = item.description;
		outer.applyTrackInfo();
		// Set before refreshControls, so that call already sees true.
		outer.showingTrackInfo = true;
		outer.refreshControls();
		outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
	}
}
