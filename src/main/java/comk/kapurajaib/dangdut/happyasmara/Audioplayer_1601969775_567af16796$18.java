package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fallback that shows dialog 2 for an item with only its title and path, every other field empty.
 */
final class Audioplayer_1601969775_567af16796$18 implements Runnable {
	final Audioplayer_1601969775_567af16796 activity;
	final AudioItem item;

	Audioplayer_1601969775_567af16796$18(Audioplayer_1601969775_567af16796 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1601969775_567af16796.access$5300(activity);
		// Here the helper runs before the fields are filled, unlike the info path.
		Audioplayer_1601969775_567af16796.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1601969775_567af16796.access$5100(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
