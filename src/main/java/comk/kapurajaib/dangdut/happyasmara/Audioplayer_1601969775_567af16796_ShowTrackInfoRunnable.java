package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fallback that shows dialog 2 for an item with only its title and location, every other field empty.
 */
final class Audioplayer_1601969775_567af16796_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1601969775_567af16796 activity;
	final AudioItem item;

	Audioplayer_1601969775_567af16796_ShowTrackInfoRunnable(Audioplayer_1601969775_567af16796 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		// Here resetTrackInfoDialog runs before the fields are filled, unlike the info path.
		activity.resetTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		// The location comes from the item; the description field is not touched here.
		activity.infoLocation = item.location;
		activity.updateTrackInfoFields();
		// Set after every field is filled and before showDialog(2).
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
