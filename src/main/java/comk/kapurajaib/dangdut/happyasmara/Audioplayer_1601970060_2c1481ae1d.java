/*
 * Wires the shared player screen to one playlist manager and to four track-info helper classes,
 * each created anew with this screen on every call.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;

/**
 * Player screen whose playlist {@link Audioplayer_1601970060_2c1481ae1d_PlaylistManager} manages.
 */
public class Audioplayer_1601970060_2c1481ae1d extends Audioplayer {
	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1601970060_2c1481ae1d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getManagerPrefix() {
		// Each received action must start with this string, because the receiver cuts off its
		// length before matching the rest.
		return Audioplayer_1601970060_2c1481ae1d_PlaylistManager.getPrefsKeyPrefix();
	}

	@Override
	Class<? extends IntentService> getManagerClass() {
		return Audioplayer_1601970060_2c1481ae1d_PlaylistManager.class;
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1601970060_2c1481ae1d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1601970060_2c1481ae1d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.Listener newTrackLoadListener(AudioItem item) {
		// Handed to a TrackLoader that is cancelled with interruption if the progress dialog is
		// cancelled.
		return new TrackLoadCallback(this, item);
	}

	@Override
	DialogCallback newTrackInfoCallback(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable newTrackInfoFallback(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoError() {
		// Posted when dialog 3 is prepared while no track is pending.
		return new TrackInfoErrorRunnable(this);
	}
}
