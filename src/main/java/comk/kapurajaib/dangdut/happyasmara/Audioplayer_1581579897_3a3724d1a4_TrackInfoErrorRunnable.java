/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class Audioplayer_1581579897_3a3724d1a4_TrackInfoErrorRunnable implements Runnable
{
  final Audioplayer_1581579897_3a3724d1a4 outer;

  Audioplayer_1581579897_3a3724d1a4_TrackInfoErrorRunnable( Audioplayer_1581579897_3a3724d1a4 outer )
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog( 3 );
    Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
