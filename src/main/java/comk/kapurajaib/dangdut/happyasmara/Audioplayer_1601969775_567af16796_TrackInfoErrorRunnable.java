/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast saying so.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1601969775_567af16796_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1601969775_567af16796 activity;

	Audioplayer_1601969775_567af16796_TrackInfoErrorRunnable(Audioplayer_1601969775_567af16796 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
