/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each status change goes through setStatus, which updates the volatile field
 * and commits it to shared preferences, so the static helpers such as isLoading can read it from
 * other components. Outcomes are sent as local broadcasts. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which a later EXPAND or SAVE reads, so EXPAND needs a prior load
 * or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, so it can reach
 * a job that is already running.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601969775_567af16796_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.";
	private static final String LOADED_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_STATUS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME";
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy change the loader's cancel mode on the main
	 * thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by the LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;
	private static final String STATUS_PREF_KEY = "STATUS";
	private static final String NOT_LOADED_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String SAVED_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String SHARED_PREFS_NAME = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager";
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	private static final String EXPANDED_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.broadcast.ERROR";
	private static final String EXPAND_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.action.EXPAND";
	private static final String EXTRA_PLAYLIST_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SAVE_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1601969775_567af16796.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24*60*60*1000 = 86,400,000 ms (one day), which fits in an int before widening; used when a
	 * LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
	
	
	static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audioplayer_1601969775_567af16796_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents from this
		// method load files of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }


	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and the status
	 * then tells which; a cancel leaves status at LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before open, so time spent opening the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// a failure is set here; a cancel is set by the caller
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist; 
				}
				long loadAge = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, loadAge
				// exceeds the limit, so the file is marked STALE and never read; a timestamp in
				// the future (negative age) is also STALE.
				if(maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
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

	
	
	/**
	 * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	        PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			if(prefs != null) {
				if(prefs.contains(STATUS_PREF_KEY)) {
					status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
				}
			}
			return status;
	}


	
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }



	/**
	 * An empty or null filename, or a null playlist, fails at once with ERROR_SAVING; otherwise a
	 * loader wrapping the playlist writes it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// While status is SAVING, onDestroy leaves the loader running, so this write is not
			// cancelled by the service stopping.
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader lets a CANCEL in onStartCommand reach this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Must run before broadcastError, which reads the status field to fill EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF_KEY, newStatus);
	}


	
	private void broadcastSaved(String filename) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(SAVED_ACTION);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(savedIntent);		
	}

	
	
	private void saveStatus(String key, PlaylistStatus status) {
	      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	      if(prefs != null) {
	    	  SharedPreferences.Editor editor  = prefs.edit();
	    	  if(editor != null) {
	    		  editor.putString(key, status.name());
	    		  // commit writes synchronously, so readStatus in another component sees the new
	    		  // value as soon as this returns.
	    		  editor.commit();
	    	  }
	      }
	     
	}

	
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow either to
	 * be missing.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(ERROR_ACTION);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, filename); // playlist filename for load or save errors
    	}
    	if(currentPlaylistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    	}
    	broadcastManager .sendBroadcast(errorIntent);
	}

	
	
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	

	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}


	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
	 * helpers return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	
	public Audioplayer_1601969775_567af16796_PlaylistManager() {
		super("Audioplayer_1601969775_567af16796_PlaylistManager");
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		// A loader is cancelled here only when no save is in progress; the expander is cancelled
		// whenever it is running or pending.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( LOAD_ACTION.equals(action) ) {
				// LOADING is stored before the filename is checked, so an empty filename moves the
				// status straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel beats a successfully read
					// playlist; this also sees an expander cancelled during an earlier expand.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager .sendBroadcast(notLoadedIntent);
					} else {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(LOADED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager .sendBroadcast(loadedIntent);
					}
				}
			} else if( EXPAND_ACTION.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if(unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the later save, but a null filename with the flag
					// set still reaches savePlaylist, which ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel seen here returns before any resources are read or an expander is
					// created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if(unexpandedPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The metadata is copied from the current playlist so the
									// expanded one keeps its description, author, artwork and category.
									expander.author = unexpandedPlaylist.author;
									expander.description = unexpandedPlaylist.description;
									expander.artwork = unexpandedPlaylist.artwork;
									expander.category = unexpandedPlaylist.category;
									// Each array is read from its resource ID; the four are passed
									// together to addTracks and the result is built into a new
									// playlist.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during addTracks or build discards the built playlist and reports
					// CANCELLED_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, called before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(EXPANDED_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager .sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
				}
				
			} else if( SAVE_ACTION.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever currentPlaylist holds now; when it is null,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if( CANCEL_ACTION.equals(action) ) {
				// handled in onStartCommand
			}
		}

	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, which is why a cancel can flag a
		// job already running on the worker thread.
		if(	intent != null && CANCEL_ACTION.equals(intent.getAction()) ) {
			cancelled  = true;
			if(loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
