/*
 * Passes a loaded track, with the item this listener was created for, to the player's
 * handleTrackLoaded, and keeps the message of some load errors in the player's loadErrorMessage.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579313_d909973fc4_TrackLoadListener implements TrackLoader.Listener {
	final Audioplayer_1581579313_d909973fc4 player;

	Audioplayer_1581579313_d909973fc4_TrackLoadListener(Audioplayer_1581579313_d909973fc4 audioplayer, AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}
	
	@Override
	public final void onLoaded(TrackInfo track) {
		this.player.handleTrackLoaded(this.item, track);
	}

	@Override
	public final void onError(String message, int errorType) {
		// only error types -3 and -1 keep their message
		if (errorType == -3 || errorType == -1) {
			// Any other error type leaves loadErrorMessage as it was, and nothing else happens on
			// error.
			this.player.loadErrorMessage = message;
		}
	}

	final AudioItem item;
}
