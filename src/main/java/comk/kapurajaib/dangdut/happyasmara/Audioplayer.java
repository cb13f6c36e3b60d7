package comk.kapurajaib.dangdut.happyasmara;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A player screen: it lists the tracks of its playlist, which its playlist manager loads from a
 * file or expands from the track arrays, and shows a track's info when it is tapped. Each
 * Audioplayer_id subclass names its own manager and the helpers that handle the track info.
 */
public abstract class Audioplayer extends ListActivity {
	/**
	 * These extras use the PlaylistManager prefix, not the screen's manager prefix, so every
	 * manager reads the same names.
	 */
	private static final String EXTRA = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.";

	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoGenre = "";
	String infoComment = "";
	String infoDescription = "";
	String infoLocation = "";
	/** True while dialog 2 shows the info of a track. */
	boolean trackInfoReady;
	/** The location of the last track whose info could not be loaded. */
	String loadErrorMessage;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioItem pendingItem;
	private TrackLoader trackLoader;
	private String trackInfoText = "";

	abstract Intent createLoadIntent(String filename);

	abstract String getManagerPrefix();

	abstract Class<? extends IntentService> getManagerClass();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract TrackLoader.Listener newTrackLoadListener(AudioItem item);

	abstract DialogCallback newTrackInfoCallback(AudioItem item);

	abstract Runnable newTrackInfoFallback(AudioItem item);

	abstract Runnable newTrackInfoError();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for prefixed actions, so the substring is always
			// valid. LOADED and EXPANDED both end in showTracks.
			String action = intent.getAction().substring(getManagerPrefix().length());
			if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else if (action.equals("broadcast.ERROR")) {
				Toast.makeText(Audioplayer.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
			} else {
				showTracks();
			}
		}
	};

	private String getPlaylistFilename() {
		// The name follows the subclass, so renaming a subclass leaves its saved playlist file
		// behind.
		return getClass().getSimpleName() + "_playlist.json";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(getManagerPrefix() + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the result broadcast cannot arrive
		// unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// This stops any track info request and clears pendingItem.
		cancelTrackInfoRequest();
		super.onDestroy();
	}

	/**
	 * Has the manager build the playlist from the track arrays, named after this screen, and save
	 * it for the next start.
	 */
	private void expandPlaylist() {
		// The id is the class's simple name, the same one used by getPlaylistFilename.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra(EXTRA + "FILENAME", getPlaylistFilename());
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private List<AudioItem> getTracks() {
		Playlist playlist = getCurrentPlaylist();
		// With no playlist yet, the list is empty and nothing fails.
		return playlist != null ? playlist.tracks : new ArrayList<AudioItem>();
	}

	private void showTracks() {
		List<String> titles = new ArrayList<>();
		for (AudioItem track : getTracks()) {
			titles.add(track.title);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Kept for onPrepareDialog, which reads it when dialog 3 is shown.
		pendingItem = getTracks().get(position);
		showDialog(3);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			// Cancelling the progress dialog stops the request and clears pendingItem.
			dialog.setOnCancelListener(d -> cancelTrackInfoRequest());
			return dialog;
		}
		if (id == 2) {
			// Closed by the user, not by removeDialog, the dialog no longer shows the info.
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, (d, which) -> trackInfoReady = false)
				.setOnCancelListener(d -> trackInfoReady = false)
				.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 3 starts the request for the pending track's info; a track whose info failed to load
	 * before, or that has no location, gets the dialog without it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog(3), so each tap starts a new request.
		if (id != 3) return;
		AudioItem item = pendingItem;
		if (item == null) {
			// Posted, so it runs after dialog 3 is shown rather than while the dialog is being
			// prepared.
			handler.post(newTrackInfoError());
		} else if (item.location == null || item.location.length() == 0 || item.location.equals(loadErrorMessage)) {
			handler.post(newTrackInfoFallback(item));
		} else {
			// The loader is kept so cancelTrackInfoRequest can stop it.
			trackLoader = new TrackLoader(this, newTrackLoadListener(item));
			trackLoader.execute(item.location);
		}
	}

	void handleTrackLoaded(AudioItem item, TrackInfo info) {
		newTrackInfoCallback(item).onInfoLoaded(info);
	}

	void cancelTrackInfoRequest() {
		if (trackLoader != null) {
			trackLoader.cancel(true);
			trackLoader = null;
		}
		// Once this is cleared, a dialog 3 shown without a new tap takes the error path.
		pendingItem = null;
	}

	/**
	 * Writes the fields that are not empty, each with its label, into the text of dialog 2.
	 */
	void updateTrackInfoFields() {
		StringBuilder text = new StringBuilder();
		// values and labels are paired by index, so both arrays must keep the same length and
		// order. Each label is a format string that takes its value.
		String[] values = {infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoDescription, infoLocation};
		int[] labels = {R.string.label_title, R.string.label_artist, R.string.label_album, R.string.label_year, R.string.label_genre, R.string.label_comment, R.string.label_description, R.string.label_location};
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				// The newline goes only between fields, with none at the start or end.
				if (text.length() > 0) text.append('\n');
				text.append(getString(labels[i], values[i]));
			}
		}
		trackInfoText = text.toString();
	}

	/** Removes dialog 2, so that it is built again with the current text. */
	void resetTrackInfoDialog() {
		// Dialog 2 keeps the message it was built with, so without this showDialog would show the
		// old text.
		removeDialog(2);
	}
}
