package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1596267462_c8b1589e2d_TrackInfoCallback implements DialogCallback {
   final Audioplayer_1596267462_c8b1589e2d this$0;
   final AudioItem var$item;

   Audioplayer_1596267462_c8b1589e2d_TrackInfoCallback(Audioplayer_1596267462_c8b1589e2d activity, AudioItem item) {
      this.this$0 = activity;
      this.var$item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
     // Closes dialog 3 before dialog 2 is shown below.
     this.this$0.removeDialog(3);
      this.this$0.cancelTrackInfoRequest();
     this.this$0.infoTitle = this.var$item.title;
      // A null info still opens the dialog, with empty artist, album and genre.
      if(info != null) {
       this.this$0.infoArtist = info.artist;
       this.this$0.infoAlbum = info.album;
       this.this$0.infoGenre = info.genre;
      } else {
       this.this$0.infoArtist = "";
       this.this$0.infoAlbum = "";
       this.this$0.infoGenre = "";
      }

     this.this$0.infoComment = "";
     this.this$0.infoDescription = this.var$item.description;
     this.this$0.updateTrackInfoFields();
     // Set before showDialog so the activity treats the info dialog as shown when it is created.
     this.this$0.trackInfoReady = true;
      this.this$0.resetTrackInfoDialog();
     this.this$0.showDialog(2);
   }
}
