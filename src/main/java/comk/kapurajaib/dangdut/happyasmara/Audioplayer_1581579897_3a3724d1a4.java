/*
 * Connects the shared player screen to its own playlist manager; Audioplayer calls these overrides
 * to start loading, to filter and parse broadcasts, and to build a helper for each tapped track.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1581579897_3a3724d1a4_PlaylistManager} manages.
 */
public class Audioplayer_1581579897_3a3724d1a4 extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1581579897_3a3724d1a4_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		return Audioplayer_1581579897_3a3724d1a4_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1581579897_3a3724d1a4_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		// A null result gives an empty track list rather than a failure, since getTracks falls
		// back to a new list.
		return Audioplayer_1581579897_3a3724d1a4_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581579897_3a3724d1a4_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		// A new listener for each tap, given to the TrackLoader that onPrepareDialog starts for
		// the track's location.
		return new Audioplayer_1581579897_3a3724d1a4_TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1581579897_3a3724d1a4_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new Audioplayer_1581579897_3a3724d1a4_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audioplayer_1581579897_3a3724d1a4_TrackInfoErrorRunnable(this);
	}
}
