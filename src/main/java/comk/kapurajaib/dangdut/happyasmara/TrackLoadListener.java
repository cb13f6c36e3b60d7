/*
 * Passes one AudioItem's track-loading result to the player object: a loaded track goes to
 * handleTrackLoaded, and error details are kept only for codes -3 and -1.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class TrackLoadListener implements TrackLoader.Listener {
	final AudioItem item;
	final Audioplayer_1609921761_9c15a1cc53 outer;

	TrackLoadListener(Audioplayer_1609921761_9c15a1cc53 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo track) {
		outer.handleTrackLoaded(item, track);
	}

	@Override
	public final void onError(String details, int errCode) {
		if (errCode == -3 || errCode == -1)
			outer.loadErrorMessage = details;
	}
}
