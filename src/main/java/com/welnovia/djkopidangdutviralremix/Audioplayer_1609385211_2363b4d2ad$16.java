package com.welnovia.djkopidangdutviralremix;

/**
 * Local <code>TrackListener</code> implementation for a given track.
 */
final class Audioplayer_1609385211_2363b4d2ad$16 implements TrackEvents.TrackListener  {
	/**
	 * Listener that routes scan results for one track back to the player.
	 */
	final Audioplayer_1609385211_2363b4d2ad outer;
	final AudioItem item;
	Audioplayer_1609385211_2363b4d2ad$16(Audioplayer_1609385211_2363b4d2ad outer, AudioItem item) { this.outer = outer; this.item = item; }

	@Override
	public void onTrackResult(TrackResult result) {
		outer.setTrackInfo(item, result);
	}

	/**
	 * Keeps the error message for error codes -3 and -1.
	 */
	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep their message. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.trackErrorMessage = errorMessage;
		} 
	}
}
