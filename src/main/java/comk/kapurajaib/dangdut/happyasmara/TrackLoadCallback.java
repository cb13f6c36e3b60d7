/*
 * Passes a TrackLoader's outcome for one AudioItem to the player: onLoaded hands the item and
 * result to handleTrackLoaded, while onError only stores the message as loadErrorMessage.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class TrackLoadCallback implements TrackLoader.Listener {

	final AudioItem item;

    final Audioplayer_1601970060_2c1481ae1d player;
    TrackLoadCallback(Audioplayer_1601970060_2c1481ae1d audioplayer,  AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo loadresult)
    {
        player.handleTrackLoaded(item, loadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // only these error codes keep their message
        if(code == -3 || code == -1)
        {
            // Any other code, such as -2, leaves the earlier message in place.
            player.loadErrorMessage = message;
        }
    }
}
