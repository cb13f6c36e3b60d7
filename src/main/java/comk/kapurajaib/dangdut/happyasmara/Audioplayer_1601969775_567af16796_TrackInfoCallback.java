/*
 * Takes looked-up details for one item, closes dialog 3, fills the activity's info fields and
 * opens dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1601969775_567af16796_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1601969775_567af16796 activity;
	final AudioItem item;

	Audioplayer_1601969775_567af16796_TrackInfoCallback(Audioplayer_1601969775_567af16796 activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.infoTitle = item.title;
		// With null info, artist, album and genre are left empty.
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// The comment field is always cleared.
		activity.infoComment = "";
		activity.infoLocation = item.location;
		activity.updateTrackInfoFields();
		activity.trackInfoReady = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
