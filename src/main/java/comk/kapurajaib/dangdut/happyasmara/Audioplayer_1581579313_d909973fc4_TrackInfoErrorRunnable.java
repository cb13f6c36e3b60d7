/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the toast's Context.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1581579313_d909973fc4_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1581579313_d909973fc4 player;

	Audioplayer_1581579313_d909973fc4_TrackInfoErrorRunnable(Audioplayer_1581579313_d909973fc4 audioplayer) {
		this.player = audioplayer;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
