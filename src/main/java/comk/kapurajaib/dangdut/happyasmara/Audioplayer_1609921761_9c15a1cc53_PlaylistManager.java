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

/**
 * An {@link IntentService} subclass that loads, expands and saves {@link Playlist} objects on a
 * background thread.<br/>
 * <br/>
 * When you perform a Load, Expand or Save action on this service, it will broadcast the result of
 * the operation.<br/>
 * <br/>
 * To access the broadcast receivers and their intent filters, use the action prefix provided by
 * {@link #getActionPrefix()} before the intent constants in this class.<br/>
 * <br/>
 * This class creates a new {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander}
 * instance for every Load, Save or Expand action.
 */
@SuppressWarnings("ALL")
public class Audioplayer_1609921761_9c15a1cc53_PlaylistManager extends IntentService {

    /**
     * Reference to the currently-loaded playlist.
     */
    private static Playlist currentPlaylist;

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.action.CANCEL";

    // When performing a load, parcel an intent identifying the filename of a playlist
    public static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME";
    // When performing an expand, add some extras identifying string array resource IDs
    public static final String EXTRA_FILES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // When performing a load, parcel an intent containing this to control whether to load from
    // file if the file is newer or older than the given number of milliseconds
    public static final String EXTRA_MAX_AGE_MILLISECS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The product fits in an int, so
     * there is no overflow before widening to long.
     */
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    // When performing an expand, add this to the extras to save the expanded playlist to the given filename
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast when playlist loaded
    public static final String BROADCAST_PLAYLIST_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast when playlist not loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast when playlist saved
    public static final String BROADCAST_PLAYLIST_SAVED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast when playlist expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast on error
    public static final String BROADCAST_ERROR = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preference constants
    public static final String SHARED_PREFERENCES = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled; // To keep track of whether load/expand has been cancelled

    /**
     * Constructor.
     */
    public Audioplayer_1609921761_9c15a1cc53_PlaylistManager() {
        super("Audioplayer_1609921761_9c15a1cc53_PlaylistManager");
    }

    /**
     * Construct an {@link Intent} that will intiate loading from file of the named playlist.<br/>
     * Start this service with this intent, e.g.:<br/>
     * <br/>
     * context.startService(createLoadIntent(context, filename));<br/>
     * <br/>
     * @param context The current application context.
     * @param filename Filename of file from which to load playlist items.
     * @return The newly-constructed intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, so a load started from this intent skips the age check and reads
        // the file however old it is; only an intent that omits the extra gets DEFAULT_MAX_AGE.
        return (new Intent(ACTION_LOAD, null, context, Audioplayer_1609921761_9c15a1cc53_PlaylistManager.class))
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Load a playlist from the file with the given filename.<br/>
     * <br/>
     * @param filename Name of file containing playlist items to load.
     * @param maxAgeMillisecs If a value greater than zero is given here, the playlist will only
     *                        be loaded if the playlist file was written no more than
     *                        maxAgeMillisecs ago. Otherwise the status is set to "stale" and
     *                        nothing is loaded.<br/>
     * <br/>
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Check the age of the playlist file and compare it to the max age
                    final long lastModifiedTimeDelta = startTime - playlistLoader.timestamp;
                    // A negative delta, meaning a modification time in the future, counts as stale
                    // rather than fresh. Example: with a max age of 86,400,000, a file written
                    // 90,000,000 ms ago is stale, and one written 1,000 ms ago is read.
                    if (maxAgeMillisecs <= 0
                            || (lastModifiedTimeDelta >= 0 && lastModifiedTimeDelta <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out, and before currentPlaylist is replaced in onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null covers stale, not found, error, cancelled and errored-prepare cases. The caller
        // tells them apart through the status field and the status broadcast.
        return loadedPlaylist;
    }

    /**
     * Get the status of the playlist (just retrieves the status from {@link #PREF_STATUS} in the
     * shared preferences named {@link #SHARED_PREFERENCES}).
     * @param context Application context.
     * @return Status of this playlist.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default when no status is stored
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Check shared preferences for a stored value
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Helper for getting fully-qualified action strings.<br/>
     * <br/>
     * @return The current action prefix.
     */
    public static String getActionPrefix() {
        return "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1609921761_9c15a1cc53.PlaylistManager.";
    }

    /**
     * Set a given playlist as the current playlist.
     * @param playlist The playlist to use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING without
        // attempting a write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Some kind of error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Every path that did not return after a successful write ends here, including the
        // IOException path.
        broadcastError(filename, null);
    }

    /**
     * Set the status of the playlist (also saves the status in shared preferences).
     * @param status Status of this playlist.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is what the broadcasts report. The persisted copy is what the static
        // getStatus/isLoading checks read from other components.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast a message that the playlist has been saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save key-value pair to shared preferences.
     * @param key Key of key-value pair.
     * @param value Value of key-value pair.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is on disk before the
                // following broadcast is sent. That is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently set, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get a reference to the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check whether a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check whether a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading and expanding when the service is destroyed
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the file must be no older than one day; an explicit 0
                // or a negative value disables the age check entirely.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel flag is never reset, so after ACTION_CANCEL every later load
                    // handled by this service instance reports CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedPlaylistIntent = new Intent();
                            loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled
                            // load. A stale or failed load leaves the previous playlist in
                            // place.
                            currentPlaylist = loadedPlaylist;
                            loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedPlaylistIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current playlist, so a load or setCurrentPlaylist
                // must happen first, or the result is ERROR_EXPANDING.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // Get IDs of string array resources containing file and metadata data
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get filename to save playlist to after expanding
                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this emptiness test, so saving is only skipped later
                    // because savePlaylist rejects a null filename.
                    final boolean saveAfterExpandingEnabled
                            = (!"".equals(saveAfterExpandingFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // Check whether the expansion was cancelled before we started to do anything
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                // Get arrays of string resources containing file and metadata data
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.artwork = unexpandedPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Handle expansion or cancellation
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded source playlist, and it is notified
                        // before currentPlaylist becomes the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist /* Note the SOURCE playlist is passed */);
                        final Intent expandedPlaylistIntent = new Intent();
                        expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        if (saveAfterExpandingEnabled) {
                            // Runs only after the EXPANDED broadcast, so listeners see EXPANDED
                            // followed by SAVED or ERROR, in that order.
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. This earlier call also marks the
                // persisted status before the null checks run.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Taken care of in onStartCommand */
            }
        }
    }

    /**
     * Handles a Cancel action immediately, before the intent is queued for the worker thread.<br/>
     * <br/>
     * @param intent Received intent.
     * @param flags Additional info.
     * @param startId Start ID.
     * @return The value returned by {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before IntentService queues the intent. This lets a cancel
        // reach a load or expand already in progress on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() triggers onDestroy, which cancels any loader or expander still
                // waiting or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
