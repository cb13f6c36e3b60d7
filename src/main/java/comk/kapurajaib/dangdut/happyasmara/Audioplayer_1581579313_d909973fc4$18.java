package comk.kapurajaib.dangdut.happyasmara;

/**
 * Fallback that shows the info dialog with only the item's title and location.
 */
final class Audioplayer_1581579313_d909973fc4$18 implements Runnable {
	final Audioplayer_1581579313_d909973fc4 player;

	Audioplayer_1581579313_d909973fc4$18(Audioplayer_1581579313_d909973fc4 audioplayer, AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1581579313_d909973fc4.stopTrackInfoLoading(this.player);
		// Playback is cleared before the fields are filled, the reverse of the callback path.
		this.player.clearPlayback();
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoLocation = this.item.location;
		this.player.applyTrackInfo();
		this.player.trackInfoReady = true;
		this.player.showDialog(2);
	}

	final AudioItem item;
}
