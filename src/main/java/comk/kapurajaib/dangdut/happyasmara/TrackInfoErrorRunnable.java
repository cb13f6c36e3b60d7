/*
 * On a failed track info request, closes dialog 3 on the Audioplayer and shows a long toast with
 * the unable_to_get_track_info string.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Audioplayer player;

    TrackInfoErrorRunnable(Audioplayer audioplayer)
    {
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before the toast.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
