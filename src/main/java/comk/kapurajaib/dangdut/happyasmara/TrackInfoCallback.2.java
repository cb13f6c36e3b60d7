package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1609921761_9c15a1cc53 outer;

	TrackInfoCallback(Audioplayer_1609921761_9c15a1cc53 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
	public final void onResult(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.access$5100(outer);
		outer.trackInfoAvailable = true;
		outer.access$5500(outer);
		outer.showDialog(2);
	}
}
