package com.welnovia.djkopidangdutviralremix;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a toast in place of the track info dialog.
 */
final class Audioplayer_1609385211_2363b4d2ad$19 implements Runnable {
	final Audioplayer_1609385211_2363b4d2ad outer;
	Audioplayer_1609385211_2363b4d2ad$19(Audioplayer_1609385211_2363b4d2ad outer) 
	{
		this.outer = outer;
	}
	@Override
	public void run() {
		outer.removeDialog(AudioplayerActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
