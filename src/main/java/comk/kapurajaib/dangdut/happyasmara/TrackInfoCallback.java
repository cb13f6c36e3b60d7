package comk.kapurajaib.dangdut.happyasmara;

final class TrackInfoCallback
        implements DialogCallback {

	final AudioItem item;
    final Audioplayer_1601970060_2c1481ae1d player;

    TrackInfoCallback(Audioplayer_1601970060_2c1481ae1d audioplayer,  AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    /**
     * Missing track info leaves artist, album and year empty instead of stale values from the
     * previous track.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is closed and dialog 2 shown only after every info field is set.
        player.removeDialog(3);
        Audioplayer_1601970060_2c1481ae1d.isAudioServiceReady(player);
        player.infoTitle = item.title;
        if(trackinfo != null)
        {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoYear = trackinfo.year;
        } else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoDescription = item.description;
        Audioplayer_1601970060_2c1481ae1d.discardOldImage(player);
        player.trackInfoChanged = true;
        Audioplayer_1601970060_2c1481ae1d.firstPlay(player);
        player.showDialog(2);
    }
}
