/*
 * Passes a loaded track, together with the item it was requested for, to the activity's
 * handleTrackLoaded.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1601969775_567af16796_TrackLoadListener implements TrackLoader.Listener {
	final Audioplayer_1601969775_567af16796 activity;
	final AudioItem item;

	Audioplayer_1601969775_567af16796_TrackLoadListener(Audioplayer_1601969775_567af16796 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo loadedTrack) {
		activity.handleTrackLoaded(item, loadedTrack);
	}

	@Override
	public final void onError(String errorMessage, int errorNumericCode) {
		// Only codes -3 and -1 store the message on the activity; any other code is dropped.
		switch (errorNumericCode) {
			case -3 :
			case -1 :
				activity.loadErrorMessage = errorMessage;
				break;
			default :
				break;
		}
	}
}
