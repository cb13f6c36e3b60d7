/*
 * Fills the owning activity's track-info fields when a track-info request finishes, then shows the
 * info dialog. It removes dialog 3 and cancels the pending request. It takes location and
 * description from the item and takes title, artist and album from the result, blanking them when
 * the result is null. It then marks the info ready, resets the dialog and shows dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1601969436_fe1d97ebbe_TrackInfoCallback implements DialogCallback {

    Audioplayer_1601969436_fe1d97ebbe_TrackInfoCallback(final Audioplayer_1601969436_fe1d97ebbe outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        this.outer.cancelTrackInfoRequest();

        this.outer.infoLocation = this.item.location;

        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }

        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;

        this.outer.updateTrackInfoFields();

        this.outer.trackInfoReady = true;

        this.outer.resetTrackInfoDialog();

        this.outer.showDialog(2);
    }

    private final Audioplayer_1601969436_fe1d97ebbe outer;

    private final AudioItem item;
}
