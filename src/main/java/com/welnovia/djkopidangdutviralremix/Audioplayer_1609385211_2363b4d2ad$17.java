package com.welnovia.djkopidangdutviralremix;

final class Audioplayer_1609385211_2363b4d2ad$17 implements TrackInfoCallback {
	final Audioplayer_1609385211_2363b4d2ad outer;
	final AudioItem item;
	Audioplayer_1609385211_2363b4d2ad$17(Audioplayer_1609385211_2363b4d2ad paramAudioplayer_1609385211_2363b4d2ad, AudioItem paramAudioItem) 
	{
		outer = paramAudioplayer_1609385211_2363b4d2ad;
		item = paramAudioItem;
	}

	/**
	 * Closes dialog 3 and opens dialog 2 filled from the track info. Null info gives empty artist,
	 * album and genre.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
