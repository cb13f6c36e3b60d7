/*
 * Ties the shared player screen to one playlist manager: each override returns that manager's load
 * intent, action prefix, class or playlist, or a new track-info helper built with this screen.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1581579313_d909973fc4_PlaylistManager} manages.
 */
public class Audioplayer_1581579313_d909973fc4 extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		// Audioplayer passes Audioplayer_1581579313_d909973fc4_playlist.json, from its class name,
		// and starts this intent once in onCreate.
		return Audioplayer_1581579313_d909973fc4_PlaylistManager.newLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		// Must be the exact prefix of the manager's broadcast actions, since the receiver strips
		// that many characters before comparing.
		return Audioplayer_1581579313_d909973fc4_PlaylistManager.getKeyPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1581579313_d909973fc4_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1581579313_d909973fc4_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581579313_d909973fc4_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1581579313_d909973fc4_TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1581579313_d909973fc4_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audioplayer_1581579313_d909973fc4_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audioplayer_1581579313_d909973fc4_TrackInfoErrorRunnable(this);
	}
}
