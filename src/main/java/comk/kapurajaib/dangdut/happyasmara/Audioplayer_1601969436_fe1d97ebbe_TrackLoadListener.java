/*
 * Relays a track load's outcome to the owning activity: a finished load goes to handleTrackLoaded
 * together with the item this listener was created for, while an error only records its message.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1601969436_fe1d97ebbe_TrackLoadListener implements TrackLoader.Listener {

    private final AudioItem item;

    Audioplayer_1601969436_fe1d97ebbe_TrackLoadListener(final Audioplayer_1601969436_fe1d97ebbe outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if (code == -3 || code == -1) {
            outer.loadErrorMessage = message;
        }
    }

    @Override
    public final void onLoaded(TrackInfo result) {
        // The item captured at construction is passed along so the activity knows which track the
        // result belongs to.
        this.outer.handleTrackLoaded(item, result);
    }

    private final Audioplayer_1601969436_fe1d97ebbe outer;
}
