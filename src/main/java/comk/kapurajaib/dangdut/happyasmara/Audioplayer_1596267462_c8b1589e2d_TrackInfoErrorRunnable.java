package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1596267462_c8b1589e2d_TrackInfoErrorRunnable implements Runnable {
   final Audioplayer_1596267462_c8b1589e2d this$0;

   Audioplayer_1596267462_c8b1589e2d_TrackInfoErrorRunnable(Audioplayer_1596267462_c8b1589e2d activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
     // Closes dialog 3 and shows a long toast in its place; no info dialog is opened.
     this.this$0.removeDialog(3);
     Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
