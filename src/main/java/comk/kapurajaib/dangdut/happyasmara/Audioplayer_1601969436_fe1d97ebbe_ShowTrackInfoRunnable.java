package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fallback when no track info is available: shows the info dialog with only the location and
 * description.
 */
final class Audioplayer_1601969436_fe1d97ebbe_ShowTrackInfoRunnable implements Runnable {

    Audioplayer_1601969436_fe1d97ebbe_ShowTrackInfoRunnable(final Audioplayer_1601969436_fe1d97ebbe outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        this.outer.cancelTrackInfoRequest();

        // Reset here, before the fields are filled, whereas the track info callback resets after filling
        // them.
        this.outer.resetTrackInfoDialog();

        // This screen fills the location; the title stays empty here even though the item has one.
        this.outer.infoLocation = this.item.location;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;

        this.outer.updateTrackInfoFields();

        // Set after the fields are filled and before showDialog(2), as in the info callback.
        this.outer.trackInfoReady = true;

        this.outer.showDialog(2);
    }

    private final Audioplayer_1601969436_fe1d97ebbe outer;

    private final AudioItem item;
}
