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
	 * Keeps the error message for the no-tags and unreadable error codes.
	 */
	@Override
	public void onError(String errorMessage, int errorCode) {
		// Only the no-tags and unreadable error codes keep their message. All other codes are ignored.
		if (errorCode == TrackEvents.ERROR_NO_TAGS || errorCode == TrackEvents.ERROR_UNREADABLE) {
			outer.trackErrorMessage = errorMessage;
		} 
	}
}
