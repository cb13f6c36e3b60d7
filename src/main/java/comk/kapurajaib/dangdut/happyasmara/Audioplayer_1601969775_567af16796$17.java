package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fills the activity's track fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1601969775_567af16796$17 implements InfoListener {
	final Audioplayer_1601969775_567af16796 activity;
	final AudioItem item;

	Audioplayer_1601969775_567af16796$17(Audioplayer_1601969775_567af16796 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audioplayer_1601969775_567af16796.access$5300(activity);
		activity.trackTitle = item.title;
		// A null info still shows the dialog, with empty artist, album and genre.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		Audioplayer_1601969775_567af16796.access$5100(activity);
		// Set only after every field is filled, so readers of the flag see complete values.
		activity.trackInfoReady = true;
		Audioplayer_1601969775_567af16796.access$5500(activity);
		activity.showDialog(2);
	}
}
