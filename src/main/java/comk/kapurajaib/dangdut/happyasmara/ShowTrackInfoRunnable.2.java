package comk.kapurajaib.dangdut.happyasmara;

/**
 * Shows track info with only title and location, leaving the other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1609921761_9c15a1cc53 outer;

	ShowTrackInfoRunnable(Audioplayer_1609921761_9c15a1cc53 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.access$5300(outer);
		// Runs before the fields are set, unlike TrackInfoCallback, which calls it after.
		outer.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		outer.access$5100(outer);
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
