/*
 * Fills in the shared player screen's hooks for one playlist, so the abstract screen's loading,
 * broadcast handling and track-info dialog work against this screen's manager.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1601969436_fe1d97ebbe_PlaylistManager} manages.
 */
public class Audioplayer_1601969436_fe1d97ebbe extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		// Called with Audioplayer_1601969436_fe1d97ebbe_playlist.json, the simple class name plus
		// _playlist.json.
		return Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		return Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		// Built afresh for each tapped track with this screen and that item;
		// cancelTrackInfoRequest cancels its loader when the progress dialog is cancelled or the
		// screen is destroyed.
		return new Audioplayer_1601969436_fe1d97ebbe_TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1601969436_fe1d97ebbe_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audioplayer_1601969436_fe1d97ebbe_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		// Posted on the main thread when dialog 3 is prepared with no pending track.
		return new Audioplayer_1601969436_fe1d97ebbe_TrackInfoErrorRunnable(this);
	}
}
