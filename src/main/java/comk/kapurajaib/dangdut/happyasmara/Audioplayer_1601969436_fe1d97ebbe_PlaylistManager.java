/*
 * Background worker that loads, expands and saves one playlist at a time, keeping the result in a
 * static field shared across the process. Load, expand and save intents run one after another on
 * the IntentService worker thread through onHandleIntent. A cancel intent is caught earlier, in
 * onStartCommand, so it can flag work that is already running. Each step records its
 * PlaylistStatus in a volatile field and in a private preferences file, so other components can
 * read progress through the static helpers. Results go out as local broadcasts whose action names
 * share one prefix.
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

public class Audioplayer_1601969436_fe1d97ebbe_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static getter and setter; it is replaced only after a
	 * successful load or expand, so a failed attempt keeps the previous playlist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; the last loader stays here after its intent finishes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so it affects every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; broadcastError copies it into its extra, so
	 * callers set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1601969436_fe1d97ebbe_PlaylistManager() {
		super("Audioplayer_1601969436_fe1d97ebbe_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the age check in loadPlaylist off; an intent without that extra gets
	 * one day instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(getPrefix() + "action.LOAD", null, context,
				Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.class);
		result.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns the read playlist, or null with NOT_FOUND, STALE or ERROR_LOADING as the reason; a
	 * cancelled loader leaves the status the caller set. The loader goes into the field before
	 * opening, so a cancel arriving meanwhile can reach it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Saved at 1,000 and started at 5,000 gives an age of 4,000, accepted under a
					// one-day limit; a timestamp later than the start gives a negative age, which
					// is rejected.
					long age = loadStartTime - loader.timestamp;
					// A positive maxAge rejects playlists saved longer ago than that
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the value setStatus commits, so it works from any component in the process; with
	 * nothing stored it reports UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = getPreferences(context);
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR.
	 */
	public static String getPrefix() {
		return "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969436_fe1d97ebbe.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast; otherwise the
	 * status stays SAVING while writing, which keeps onDestroy from cancelling this loader.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
		}
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same file name as the static overload, so what is written here is what readStatus reads.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969436_fe1d97ebbe.PlaylistManager",
				Context.MODE_PRIVATE);
	}

	static SharedPreferences getPreferences(ContextWrapper context) {
		return context.getSharedPreferences("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969436_fe1d97ebbe.PlaylistManager",
				MODE_PRIVATE);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) intent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) intent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both report
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load and an active expand
		// are asked to stop.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Any cancellation mark outranks the load result, even when a playlist was
					// read.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(newIntent);
					} else if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver calling getLoadedPlaylist sees
						// the new playlist.
						loadedPlaylist = playlist;
						newIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", fileName);
						newIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist newPlaylist = null;
					// Tracks come from four parallel string-array resources named in the intent; a
					// missing id defaults to 0.
					int filesResId = intent.getIntExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag is set and the name is not empty; a null
					// name still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
							"comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel seen before the expander exists ends the intent here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.artwork = playlist.artwork;
								expander.category = playlist.category;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation during building reports CANCELLED_EXPANDING even when a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent newIntent = new Intent();
						newIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast and before any save, so a save writes the
						// expanded playlist.
						loadedPlaylist = newPlaylist;
						newIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently held; with none loaded this fails with
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the main thread instead of waiting in the queue: it flags the service, asks
		// the current loader and expander to stop, and stops the service. The intent still goes to
		// the superclass, which queues it like any other.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
