/*
 * Runnable that shows a track's info dialog from the audio item alone. It fills only title and
 * location, clears the other fields, marks the info ready and swaps dialog 3 for dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579897_3a3724d1a4_ShowTrackInfoRunnable implements Runnable
{
  final Audioplayer_1581579897_3a3724d1a4 outer;
  final AudioItem audioItem;

  Audioplayer_1581579897_3a3724d1a4_ShowTrackInfoRunnable( Audioplayer_1581579897_3a3724d1a4 outer, AudioItem audioItem )
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog( 3 );
    outer.cancelTrackInfoRequest();
    // The dialog is reset before the fields are filled here, unlike the callback, which sets
    // trackInfoReady first.
    outer.resetTrackInfoDialog();
    outer.infoTitle = audioItem.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoLocation = audioItem.location;
    outer.updateTrackInfoFields();
    outer.trackInfoReady = true;
    outer.showDialog( 2 );
  }
}
