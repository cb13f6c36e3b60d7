/*
 * Supplies the playlist manager, its broadcast prefix and the track-info helpers that the shared
 * player screen needs for this one playlist.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1596267462_c8b1589e2d_PlaylistManager} manages.
 */
public class Audioplayer_1596267462_c8b1589e2d extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1596267462_c8b1589e2d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		// The action.EXPAND request uses this prefix too.
		return Audioplayer_1596267462_c8b1589e2d_PlaylistManager.getPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1596267462_c8b1589e2d_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1596267462_c8b1589e2d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		// expandPlaylist stores a new Playlist here before starting the manager's expand intent.
		Audioplayer_1596267462_c8b1589e2d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		return new Audioplayer_1596267462_c8b1589e2d_TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1596267462_c8b1589e2d_TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		// Posted to the main handler instead of loading when the track has no location or its
		// location matches the last failed load.
		return new Audioplayer_1596267462_c8b1589e2d_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new Audioplayer_1596267462_c8b1589e2d_TrackInfoErrorRunnable(this);
	}
}
