/*
 * Removes dialog 3 on the owning activity and shows a long toast saying that the track info could
 * not be obtained.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1601969436_fe1d97ebbe_TrackInfoErrorRunnable implements Runnable {

    Audioplayer_1601969436_fe1d97ebbe_TrackInfoErrorRunnable(final Audioplayer_1601969436_fe1d97ebbe outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // The activity itself serves as the toast's context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audioplayer_1601969436_fe1d97ebbe outer;
}
