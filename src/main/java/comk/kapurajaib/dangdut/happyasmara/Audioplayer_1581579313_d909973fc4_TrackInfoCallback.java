/*
 * Handles a track-info result by closing dialog 3 and cancelling the pending request, then filling
 * the player's info fields from the result plus the item's title and location, and opening dialog
 * 2.
 */
package comk.kapurajaib.dangdut.happyasmara;

final class Audioplayer_1581579313_d909973fc4_TrackInfoCallback implements DialogCallback {
	final Audioplayer_1581579313_d909973fc4 player;

	Audioplayer_1581579313_d909973fc4_TrackInfoCallback(Audioplayer_1581579313_d909973fc4 audioplayer, AudioItem audioitem) {
		this.player = audioplayer;
		this.item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo result) {
		this.player.removeDialog(3);
		this.player.cancelTrackInfoRequest();
		this.player.infoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and genre left blank; comment
		// is blank in both cases.
		if (result != null) {
			this.player.infoArtist = result.artist;
			this.player.infoAlbum = result.album;
			this.player.infoGenre = result.genre;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoLocation = this.item.location;
		this.player.updateTrackInfoFields();
		// Set only after updateTrackInfoFields, just before dialog 2 is shown.
		this.player.trackInfoReady = true;
		this.player.resetTrackInfoDialog();
		this.player.showDialog(2);
	}

	final AudioItem item;
}
