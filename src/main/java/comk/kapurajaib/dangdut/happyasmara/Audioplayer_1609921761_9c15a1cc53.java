/*
 * Gives the shared player screen everything specific to this playlist: how to ask its manager to
 * load or expand it, where the current playlist lives, and which helpers show a track's info.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1609921761_9c15a1cc53_PlaylistManager} manages.
 */
public class Audioplayer_1609921761_9c15a1cc53 extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		// The intent is started once, from onCreate, after the broadcast receiver is registered,
		// so no result can arrive unheard.
		return Audioplayer_1609921761_9c15a1cc53_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		return Audioplayer_1609921761_9c15a1cc53_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1609921761_9c15a1cc53_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1609921761_9c15a1cc53_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1609921761_9c15a1cc53_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		// Shown without loading when the location is empty or equals loadErrorMessage.
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		return new TrackInfoErrorRunnable(this);
	}
}
