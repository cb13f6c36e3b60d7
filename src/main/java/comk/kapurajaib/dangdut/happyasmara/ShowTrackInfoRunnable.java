package comk.kapurajaib.dangdut.happyasmara;

final class ShowTrackInfoRunnable
        implements Runnable {

	final AudioItem item;
    final Audioplayer_1601970060_2c1481ae1d player;

    /**
     * Used when no track info is available: only title and description come from the item.
     */
    ShowTrackInfoRunnable(Audioplayer_1601970060_2c1481ae1d audioplayer,  AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1601970060_2c1481ae1d.isAudioServiceReady(player);
        // firstPlay runs before the fields are set here, unlike in TrackInfoCallback.
        Audioplayer_1601970060_2c1481ae1d.firstPlay(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1601970060_2c1481ae1d.discardOldImage(player);
        player.trackInfoChanged = true;
        player.showDialog(2);
    }
}
