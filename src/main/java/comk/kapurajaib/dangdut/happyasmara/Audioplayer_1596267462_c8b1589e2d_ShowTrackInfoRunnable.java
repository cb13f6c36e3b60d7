package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1596267462_c8b1589e2d_ShowTrackInfoRunnable implements Runnable {
   final Audioplayer_1596267462_c8b1589e2d this$0;
   final AudioItem var$item;

   Audioplayer_1596267462_c8b1589e2d_ShowTrackInfoRunnable(Audioplayer_1596267462_c8b1589e2d activity, AudioItem item) {
      this.this$0 = activity;
      this.var$item = item;
   }

   @Override
   public final void run() {
     // Fallback when no track info is available: it shows only the title and description, with
     // every other field empty.
     this.this$0.removeDialog(3);
      this.this$0.cancelTrackInfoRequest();
      this.this$0.resetTrackInfoDialog();
     this.this$0.infoTitle = this.var$item.title;
     this.this$0.infoArtist = "";
     this.this$0.infoAlbum = "";
     this.this$0.infoGenre = "";
     this.this$0.infoComment = "";
     this.this$0.infoDescription = this.var$item.description;
     this.this$0.updateTrackInfoFields();
     this.this$0.trackInfoReady = true;
     this.this$0.showDialog(2);
   }
}
