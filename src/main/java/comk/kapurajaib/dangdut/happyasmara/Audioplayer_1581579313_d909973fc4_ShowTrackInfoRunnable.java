/*
 * Shows track info built from the audio item alone: it closes dialog 3 and cancels any pending
 * track-info request. It then takes title and location from the item, blanks artist, album, genre
 * and comment, refreshes the fields, marks them ready and opens dialog 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579313_d909973fc4_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1581579313_d909973fc4 player;

	Audioplayer_1581579313_d909973fc4_ShowTrackInfoRunnable(Audioplayer_1581579313_d909973fc4 audioplayer, AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.cancelTrackInfoRequest();
		// Dialog 2 is reset before the fields are filled, the reverse of the callback path.
		this.player.resetTrackInfoDialog();
		this.player.infoTitle = this.item.title;
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoLocation = this.item.location;
		this.player.updateTrackInfoFields();
		this.player.trackInfoReady = true;
		this.player.showDialog(2);
	}

	final AudioItem item;
}
