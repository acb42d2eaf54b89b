package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Audioplayer_1609385211_2363b4d2ad$19 implements Runnable {
	final Audioplayer_1609385211_2363b4d2ad outer;
	Audioplayer_1609385211_2363b4d2ad$19(Audioplayer_1609385211_2363b4d2ad paramAudioplayer_1609385211_2363b4d2ad) 
	{
		outer = paramAudioplayer_1609385211_2363b4d2ad;
	}
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
