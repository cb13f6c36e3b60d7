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
        // Closes dialog 3 before the toast; the 1 passed to makeText equals Toast.LENGTH_LONG.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }
}
