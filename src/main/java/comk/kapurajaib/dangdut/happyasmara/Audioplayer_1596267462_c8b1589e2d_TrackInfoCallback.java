/*
 * Handles a finished track-info lookup: it removes dialog 3, cancels the request and fills the
 * activity's fields, taking artist, album and genre from the TrackInfo and title and description
 * from the item, then shows dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1596267462_c8b1589e2d_TrackInfoCallback implements DialogCallback {
   final Audioplayer_1596267462_c8b1589e2d activity;
   final AudioItem item;

   Audioplayer_1596267462_c8b1589e2d_TrackInfoCallback(Audioplayer_1596267462_c8b1589e2d activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
     this.activity.removeDialog(3);
      this.activity.cancelTrackInfoRequest();
     this.activity.infoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre set to empty strings.
      if(info != null) {
       this.activity.infoArtist = info.artist;
       this.activity.infoAlbum = info.album;
       this.activity.infoGenre = info.genre;
      } else {
       this.activity.infoArtist = "";
       this.activity.infoAlbum = "";
       this.activity.infoGenre = "";
      }

     this.activity.infoComment = "";
     this.activity.infoDescription = this.item.description;
     this.activity.updateTrackInfoFields();
     this.activity.trackInfoReady = true;
      this.activity.resetTrackInfoDialog();
     this.activity.showDialog(2);
   }
}
