/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An expand builds a
 * fuller playlist from that current playlist plus four string-array resources. A save writes the
 * current playlist to a file. Every status change goes through setStatus, which also writes it to
 * a private SharedPreferences file so the static isLoading, isExpanding and isSaving checks can
 * see it. Cancel intents are caught in onStartCommand, which flags the running loader or expander
 * and stops the service.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601970060_2c1481ae1d_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.action.CANCEL";
	private static final String STATUS = "STATUS";

	private static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives one service instance and other classes can read it through
	 * getCurrentPlaylist; a load, an expand or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * The volatile fields are shared between the worker thread running onHandleIntent and the main
	 * thread running onStartCommand and onDestroy, which set the cancel flags.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1601970060_2c1481ae1d_PlaylistManager() {
		super("Audioplayer_1601970060_2c1481ae1d_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only to intents sent without this extra.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, ctx, Audioplayer_1601970060_2c1481ae1d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error, and the status shows
	 * which. Example: with max age 86,400,000 ms and a file timestamp 90,000,000 ms before now,
	 * the age exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can set its cancel mode while open or
		// read runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				long currentMillisecs = System.currentTimeMillis();
				this.playlistLoader.open(this, filename);
				// A plain cancel returns null without setting a status; onHandleIntent then
				// records CANCELLED_LOADING.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long ageMillisecs = (currentMillisecs - this.playlistLoader.timestamp);
				// A positive max age rejects files that are too old or dated in the future
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// currentPlaylist or broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
		}

		return status;
	}

	public static String getPrefsKeyPrefix() {
		return "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the loader field is replaced by one wrapping the
	 * playlist, and onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		saveStatus(STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601970060_2c1481ae1d.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but let a running save complete
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
					this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			// A null or empty filename ends the load at once with ERROR_LOADING and an error
			// broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins even if a playlist was read: it is not stored in
				// currentPlaylist and an error broadcast goes out instead.
				if (this.cancelled
						|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
					return;
				}

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so a receiver calling getCurrentPlaylist sees the
				// new playlist.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(i);

				return;
			}
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist unexpandedPlaylist = getCurrentPlaylist();
			Playlist playlist = null;
			if (unexpandedPlaylist != null) {
				// Each id defaults to 0, which names no resource, so getStringArray below throws
				// Resources.NotFoundException unless the caller sends all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this check; if saving is requested, savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
				}

				// Set by an earlier cancel intent in onStartCommand; the expansion is skipped
				// entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so a cancel arriving during addTracks or build can reach
						// it; the copied fields keep the playlist's metadata.
						this.playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.category = unexpandedPlaylist.category;
							expander.author = unexpandedPlaylist.author;
							expander.description = unexpandedPlaylist.description;
							expander.artwork = unexpandedPlaylist.artwork;

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during building discards the result even if build returned a playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist as it was before expansion.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast, so
				// receivers and a following save see it.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(i);

				// The save runs after the EXPANDED broadcast, moving the status on through SAVING
				// to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}

				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist may overwrite this with ERROR_SAVING straight away if there is no
			// current playlist or filename.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

			return;
		}
		// The cancel work was already done in onStartCommand; the queued intent just ends here.
		if (ACTION_CANCEL.equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, before the intent waits in the worker queue
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared, so later load or expand intents handled by this same
				// instance end as cancelled.
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still passed to the superclass and queued, reaching the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
