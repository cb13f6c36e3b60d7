package comk.kapurajaib.dangdut.happyasmara;

final class ShowTrackInfoRunnable
        implements Runnable {

	final AudioItem item;
    final Audioplayer player;

    /**
     * Used when no track info is available: only title, description and location come from the item.
     */
    ShowTrackInfoRunnable(Audioplayer audioplayer,  AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
        // resetTrackInfoDialog runs before the fields are set here, unlike in TrackInfoCallback.
        player.resetTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.infoLocation = item.location;
        player.updateTrackInfoFields();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
