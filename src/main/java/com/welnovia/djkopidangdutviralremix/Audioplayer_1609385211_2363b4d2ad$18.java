package com.welnovia.djkopidangdutviralremix;

/**
 * Fallback that opens dialog 2 with only the item's title and description.
 */
final class Audioplayer_1609385211_2363b4d2ad$18 implements Runnable {
	final Audioplayer_1609385211_2363b4d2ad outer;
	final AudioItem item;
	Audioplayer_1609385211_2363b4d2ad$18(Audioplayer_1609385211_2363b4d2ad paramAudioplayer_1609385211_2363b4d2ad, AudioItem paramAudioItem) 
	{
		outer = paramAudioplayer_1609385211_2363b4d2ad;
		item = paramAudioItem;
	}
	@Override
	public void run() {
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
