/*
 * Listener passing track load results to the outer player. Results go to handleTrackLoaded with
 * the bound audio item.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579897_3a3724d1a4_TrackLoadListener implements TrackLoader.Listener
{
  final Audioplayer_1581579897_3a3724d1a4 outer;
  final AudioItem audioItem;

  Audioplayer_1581579897_3a3724d1a4_TrackLoadListener( Audioplayer_1581579897_3a3724d1a4 outer, AudioItem audioItem )
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded( TrackInfo metadata )
  {
    outer.handleTrackLoaded( audioItem, metadata );
  }

  @Override
  public final void onError( String error, int code )
  {
    // Only codes -1 and -3 keep the error message on the outer object. Any other code is ignored.
    switch ( code )
    {
      case -1:
      case -3:
        outer.loadErrorMessage = error;
        break;
    }
  }
}
