package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1609921761_9c15a1cc53 outer;

	TrackInfoErrorRunnable(Audioplayer_1609921761_9c15a1cc53 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
