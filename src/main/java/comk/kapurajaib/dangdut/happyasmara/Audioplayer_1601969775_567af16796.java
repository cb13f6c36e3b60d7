/*
 * Adapter between the shared player screen and one playlist manager: the screen never names the
 * manager itself and reaches it only through these overrides.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1601969775_567af16796_PlaylistManager} manages.
 */
public class Audioplayer_1601969775_567af16796 extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1601969775_567af16796_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		// Broadcast actions are this prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
		// PLAYLIST_EXPANDED or ERROR; a PLAYLIST_NOT_LOADED broadcast makes the screen expand the
		// playlist.
		return Audioplayer_1601969775_567af16796_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1601969775_567af16796_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The playlist is kept behind static calls on the manager, not in this activity.
		return Audioplayer_1601969775_567af16796_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1601969775_567af16796_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1601969775_567af16796_TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1601969775_567af16796_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audioplayer_1601969775_567af16796_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audioplayer_1601969775_567af16796_TrackInfoErrorRunnable(this);
	}
}
