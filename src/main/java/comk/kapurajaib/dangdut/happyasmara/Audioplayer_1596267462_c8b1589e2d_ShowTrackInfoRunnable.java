/*
 * Fills the activity's track-info fields from the item's own title and description only, blanking
 * artist, album, genre and comment, then removes dialog 3, cancels any pending info request and
 * shows dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1596267462_c8b1589e2d_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1596267462_c8b1589e2d activity;
   final AudioItem item;

   Audioplayer_1596267462_c8b1589e2d_ShowTrackInfoRunnable(Audioplayer_1596267462_c8b1589e2d activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
     this.activity.removeDialog(3);
      this.activity.cancelTrackInfoRequest();
      this.activity.resetTrackInfoDialog();
     this.activity.infoTitle = this.item.title;
     this.activity.infoArtist = "";
     this.activity.infoAlbum = "";
     this.activity.infoGenre = "";
     this.activity.infoComment = "";
     this.activity.infoDescription = this.item.description;
     this.activity.updateTrackInfoFields();
     // The ready flag is set only after updateTrackInfoFields has applied the new values, just
     // before the dialog is shown.
     this.activity.trackInfoReady = true;
     this.activity.showDialog(2);
   }
}
