/*
 * Callback that fills the track info fields from a loaded TrackInfo. Title and location always
 * come from the audio item, then the info dialog is shown in place of dialog 3.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579897_3a3724d1a4_TrackInfoCallback implements DialogCallback
{
  final Audioplayer_1581579897_3a3724d1a4 outer;
  final AudioItem audioItem;

  Audioplayer_1581579897_3a3724d1a4_TrackInfoCallback( Audioplayer_1581579897_3a3724d1a4 outer, AudioItem audioItem )
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onInfoLoaded( TrackInfo info )
  {
    outer.removeDialog( 3 );
    outer.cancelTrackInfoRequest();
    outer.infoTitle = audioItem.title;
    // A null info leaves artist, album and year empty, and the dialog is still shown.
    if ( info != null )
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoLocation = audioItem.location;
    outer.updateTrackInfoFields();
    // Set before resetTrackInfoDialog and showDialog so they see the info as ready.
    outer.trackInfoReady = true;
    outer.resetTrackInfoDialog();
    outer.showDialog( 2 );
  }
}
