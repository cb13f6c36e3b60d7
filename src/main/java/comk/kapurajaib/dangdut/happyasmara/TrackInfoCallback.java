/*
 * Fills the Audioplayer's track info fields for one AudioItem once track info arrives, then shows
 * dialog 2. Title, description and location come from the item; artist, album and year come from
 * the TrackInfo, or are empty strings when it is null, and the comment is always cleared.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class TrackInfoCallback
        implements DialogCallback {

	final AudioItem item;
    final Audioplayer player;

    TrackInfoCallback(Audioplayer audioplayer,  AudioItem audioitem)
    {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is closed first; dialog 2 is shown only after every info field is set.
        player.removeDialog(3);
        player.cancelTrackInfoRequest();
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
        player.infoLocation = item.location;
        player.updateTrackInfoFields();
        player.trackInfoReady = true;
        player.resetTrackInfoDialog();
        player.showDialog(2);
    }
}
