/*
 * Runs playlist loading, expansion and saving as queued jobs on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. A LOAD reads a named
 * playlist file, checks its age and stores the result in the static currentPlaylist. An EXPAND
 * rebuilds that current playlist with tracks taken from four string-array resources and may then
 * save it. A SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static status queries can answer for other
 * components, while CANCEL is acted on in onStartCommand by flagging and cancelling the active
 * loader or expander.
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

public class Audioplayer_1581578419_e47ca34529_PlaylistManager extends IntentService {

	private static final String PREFIX = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager";
	/**
	 * Key under which the status enum's name is stored in the SHARED_PREFS_NAME preferences;
	 * putStatus writes it and getStatus reads it.
	 */
	private static final String PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581578419_e47ca34529.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the loaded or expanded playlist outlives one service instance and can be read or
	 * replaced through getCurrentPlaylist and setCurrentPlaylist; it is held only in memory.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are touched on the main thread by onStartCommand and onDestroy while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL and never cleared, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1581578419_e47ca34529_PlaylistManager() {
		super("Audioplayer_1581578419_e47ca34529_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
	 * it is; an intent built without that extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581578419_e47ca34529_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and passes
	 * the age check; otherwise it returns null with the reason left in status. A cancelled load
	 * that did not fail sets no status here, leaving LOADING for onHandleIntent to replace.
	 * Example: maxAgeMillis 3600000 and a timestamp 5000000 ms before the start give age 5000000,
	 * so the status becomes STALE and null is returned; a timestamp later than the start gives a
	 * negative age and is also stale.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from this moment, taken before the open, so time spent opening
				// the file does not count towards it.
				long loadStartTime = System.currentTimeMillis();
				loader.open(this, playlistName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loadStartTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its parent IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the stored status, not the field, so any component with a Context can call it and sees
	 * the last committed value; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * No playlist, or a null or empty name, fails at once with ERROR_SAVING. On success the status
	 * goes from SAVING to SAVED before the SAVED broadcast, and an IOException ends in
	 * ERROR_SAVING and an error broadcast. Storing the loader in the field lets onDestroy see it,
	 * and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// The status is set before broadcastError because that method copies the status field
			// into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Writes the field read by onDestroy and the broadcasts together with the stored copy read by
	 * the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the caller goes
				// on to broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * A null fileName or playlistId is left out of the intent instead of being sent as a null
	 * extra.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so receivers must register with the same
		// LocalBroadcastManager to see them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so a write in progress is left to finish; a
		// running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing age extra means one day here, unlike the 0 that createLoadIntent puts
				// in.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
					return;
				}
				
				// load playlist
				final Playlist playlist = loadPlaylist(playlistName, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrives mid-load turns any
				// result, even a playlist that was read, into CANCELLED_LOADING, and
				// currentPlaylist is not replaced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistName, null);
					return;
				}
				
				if (playlist != null) {
					// successfully loaded so store it as the current playlist
					// and broadcast it
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, playlistName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				else {
					// not loaded (missing, stale or unreadable), so report the
					// status
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell a missing, stale or unreadable file apart by this status
					// extra.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// get playlist data from intent
				final Playlist playlist = currentPlaylist;
				// Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
				// must have supplied one first; otherwise the job ends with ERROR_EXPANDING.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each resource id falls back to 0 when its extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag and a name other than the empty string. A null name passes
				// this test, so with the flag set savePlaylist receives null and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist;
				
				// expand playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes id and name through its constructor and description,
						// author, artwork and category through fields, so the built playlist
						// carries the original's metadata with the resource tracks added.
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
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							// TODO - throw some kind of exception?
							// for now treat this like an expander error
							expandedPlaylist = null;
						}
					}
					else {
						// TODO - throw some kind of exception?
						// for now treat this like an expander error
						expandedPlaylist = null;
					}
				}
				else {
					// TODO - throw some kind of exception?
					// for now treat this like an expander error
					expandedPlaylist = null;
				}
				
				// Cancellation is tested before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, and
					// currentPlaylist is replaced by the expanded one just after.
					AudioService.onPlaylistExpanded(playlist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
					// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first and
					// then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; with no current playlist or no
				// name it ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// saving the playlist
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel actually gets processed in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, which lets a
				// cancel reach a job already running in onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, after which onDestroy runs its own cancel checks.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass, so it is queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
