/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the activity
 * serves as the toast's context.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1596267462_c8b1589e2d_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1596267462_c8b1589e2d activity;

   Audioplayer_1596267462_c8b1589e2d_TrackInfoErrorRunnable(Audioplayer_1596267462_c8b1589e2d activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
     this.activity.removeDialog(3);
     Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
