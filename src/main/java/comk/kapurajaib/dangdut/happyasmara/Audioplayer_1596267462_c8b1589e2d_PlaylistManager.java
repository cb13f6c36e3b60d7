/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a playlist file into the static
 * currentPlaylist. EXPAND rebuilds that playlist with tracks taken from string-array resources and
 * can then save it. SAVE writes currentPlaylist to a file, so both EXPAND and SAVE depend on an
 * earlier LOAD or setCurrentPlaylist. Each step stores its status both in memory and in shared
 * preferences, which lets the static status helpers report progress from any component, while
 * CANCEL arrives through onStartCommand on the main thread and reaches the running job through
 * volatile fields.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596267462_c8b1589e2d_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file holding the single status entry that saveStatus writes and
     * readStatus reads.
     */
    private static final String PREFS_NAME = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1596267462_c8b1589e2d.PlaylistManager";

    /**
     * Prefix for all actions and broadcasts; getPrefix exposes it.
     */
    private static final String PREFIX = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1596267462_c8b1589e2d.PlaylistManager.";

    // Intent extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Only EXPAND honours this, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * This and the next three extras are ids of string arrays that EXPAND hands to addTracks
     * together.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Age limit in milliseconds for LOAD; a missing extra defaults to one day, and zero or a
     * negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the status enum constant, sent with NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ends without a playlist and without being cancelled; EXTRA_STATUS tells
     * why, for example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread by a CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last setStatus value; broadcasts read it, so it must be set before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, reading in loadPlaylist or writing in savePlaylist, so that
     * CANCEL and onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives a single service instance and can be reached from package code; EXPAND
     * and SAVE read it, while LOAD and a successful EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1596267462_c8b1589e2d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1596267462_c8b1589e2d_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1596267462_c8b1589e2d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast path depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before any checks so that readStatus reports LOADING while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name skips loading, and the error broadcast then carries the
                // filename extra only when the name is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading returns, so a cancel during the read discards even a
                    // playlist that was built; an expander left cancelled by an earlier EXPAND
                    // also sends this load down the cancelled branch.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        // Null here means loadPlaylist set a status such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status goes out with the broadcast.
                        if (playlist == null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    final Playlist expandedPlaylist;
                    // Each id is 0 when its extra is absent.
                    final int nameResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mimeTypeResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "a.pls" with the flag set saves after expanding, and an
                    // empty filename never saves. A null filename with the flag set still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point ends the job without building
                    // anything.
                    if (cancelled) {
                        expandedPlaylist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();

                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before use so that a CANCEL handled in
                            // onStartCommand can call cancel on it while the build is running.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] fileNames = resources.getStringArray(nameResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionResId);
                                final String[] mimeTypes = resources.getStringArray(mimeTypeResId);

                                // Metadata is copied from the loaded playlist; only the tracks
                                // come from the resources.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, mimeTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the playlist as it was before expansion, because
                        // currentPlaylist is only swapped below.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;

                // Saves whatever currentPlaylist holds, and savePlaylist reports an error when it
                // is null.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because onStartCommand runs on the main thread, while onHandleIntent
            // takes intents one at a time on the worker thread; a CANCEL queued behind a running
            // job would only be seen after that job ended.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    // The loader is signalled through its cancel mode and the expander through
                    // cancel().
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses this field for its
        // write, so destroying the service does not stop a save.
        if (status != PlaylistStatus.SAVING && (loader != null &&
                (loader.isRunning() || loader.isPending()))) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null unless the file opened, was neither cancelled nor failed, and passed the age
     * check. Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
     * 172,800,000, which exceeds maxAge, so status becomes STALE and nothing is read; a timestamp
     * in the future gives a negative age and is STALE as well.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                long age;

                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    age = now - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Called only after a fresh read, before the caller broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
     * without writing; a completed write sends SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a later CANCEL or onDestroy acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            } else {
                try {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * These read the status from shared preferences, so they work from any component without a
     * service instance; EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        final String STATUS_KEY = "STATUS";
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An absent key yields UNKNOWN, and a stored string that names no constant makes valueOf
        // throw IllegalArgumentException.
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the current status field, so callers call setStatus first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, status.name());

                // commit writes synchronously on the worker thread, so once setStatus returns,
                // readStatus in another component sees the new value.
                prefsEditor.commit();
            }
        }
    }
}
