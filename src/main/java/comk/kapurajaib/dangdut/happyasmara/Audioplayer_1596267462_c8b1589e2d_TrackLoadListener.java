/*
 * Passes a loaded TrackInfo, together with the item it was requested for, to the activity's
 * handleTrackLoaded.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1596267462_c8b1589e2d_TrackLoadListener implements TrackLoader.Listener {
   final Audioplayer_1596267462_c8b1589e2d activity;
   final AudioItem item;

   Audioplayer_1596267462_c8b1589e2d_TrackLoadListener(Audioplayer_1596267462_c8b1589e2d activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo result) {
      this.activity.handleTrackLoaded(this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message on the activity; any other code is ignored.
      if(code == -3 || code == -1) {
        this.activity.loadErrorMessage = message;
      }

   }
}
