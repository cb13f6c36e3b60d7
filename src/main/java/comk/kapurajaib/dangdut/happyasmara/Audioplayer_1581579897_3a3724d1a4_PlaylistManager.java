/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus track lists held in
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through the static getStatus helpers. The loaded or expanded playlist is kept in a static field
 * that the rest of the app reads and writes through getCurrentPlaylist and setCurrentPlaylist.
 * Outcomes go out as local broadcasts. A CANCEL intent is acted on in onStartCommand on the main
 * thread, so it can interrupt work that is already running.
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

/**
 * Background service that loads, expands and saves playlists.
 * It is controlled with intent actions and reports its results through local broadcasts.
 */
public class Audioplayer_1581579897_3a3724d1a4_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, which the service lifecycle runs before any intent is handled; every
     * broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each LOAD or SAVE puts a new object in
     * loader, and each EXPAND puts a new one in expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast copy it
     * into their STATUS extra, and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so after a cancel every later
     * LOAD or EXPAND handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and is shared with callers through the static
     * accessors.
     */
    private static Playlist currentPlaylist;


    /**
     * The string names the IntentService worker thread.
     */
    public Audioplayer_1581579897_3a3724d1a4_PlaylistManager() {
        super("Audioplayer_1581579897_3a3724d1a4_PlaylistManager");
    }


    /**
     * Builds a LOAD intent for the given file with the max age set to 0, which turns the staleness
     * check in loadPlaylist off, so a file loaded this way is accepted whatever its timestamp; an
     * intent without that extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent loadIntent = new Intent(
                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1581579897_3a3724d1a4_PlaylistManager.class);
        loadIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Opens the file, compares its saved timestamp with the current time and reads the tracks only
     * when the file is fresh enough. Returns null for stale, missing, failed or cancelled loads
     * and leaves the reason in status; a load that is cancelled without failing sets no status
     * here, so status stays LOADING until onHandleIntent replaces it. A fresh playlist is handed
     * to AudioService before it is returned.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) { // neither cancelled nor failed
                    final long savedAt = loader.timestamp;
                    // Example: with the default maxAge of 86,400,000 ms and a file saved
                    // 90,000,000 ms ago, the age exceeds the maximum, so the status is STALE and
                    // nothing is read; a timestamp later than now gives a negative age, which also
                    // counts as stale.
                    final long ageInMillisecs = now - savedAt;
                    final boolean isStale =
                            (maxAgeMillisecs > 0L) && // a maximum age of 0 disables the age check
                                    ((ageInMillisecs < 0L) ||
                                            (ageInMillisecs > maxAgeMillisecs));

                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the stored status rather than the instance field, so it works without a running
     * service and shows whatever setStatus last committed. Returns UNKNOWN when nothing is stored;
     * valueOf requires the stored string to be an exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager",
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * EXPANDING counts for this check and for isSavingOrExpanding, because an expand can end with
     * a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Common prefix of the action and broadcast strings in this class; the extra keys use a
     * different, shorter prefix, so it does not cover them.
     */
    public static String getActionPrefix() {
        return "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.";
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename before touching storage. On success the
     * status goes SAVING, then SAVED, and PLAYLIST_SAVED is sent; on bad input or an IOException
     * from write, the status becomes ERROR_SAVING and an ERROR broadcast carries that status and
     * the filename, if there is one.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFilename) {
        boolean errorSaving = ((playlist == null) ||
                (playlistFilename == null) ||
                ("".equals(playlistFilename)));

        if (!errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            // A loader that wraps the playlist does the writing; it is kept in the field so a
            // CANCEL can reach it, while onDestroy leaves it alone as long as the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }

        if (errorSaving) {
            // The status must be set before broadcastError, which copies the current status into
            // the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }


    /** Keeps the status in memory and stores it in the shared preferences. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }


    /**
     * commit writes synchronously, so each step is stored before the worker moves on and getStatus
     * callers see it; the preference file name matches the one getStatus reads.
     */
    private void saveStatus(final String statusKey, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(
                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusKey, newStatus.name());
                prefsEditor.commit();
            }
        }
    }


    //=============================== SERVICE LIFECYCLE ============================================

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is stopped through its cancelMode field, and the expander through
                    // cancel().
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // super still queues the intent, CANCEL included, for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Only the loader depends on the status; the expander below is cancelled whatever the
        // status is.
        if (status != PlaylistStatus.SAVING) { // don't cancel saving
            if ((loader != null) &&
                    (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles one intent at a time on the worker thread; each branch sets its in-progress status
     * first, so getStatus callers see it before any work starts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String loadedPlaylistFilename = intent.getStringExtra(
                        "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; an explicit 0 turns the age check
                // off.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and no file access.
                if ((loadedPlaylistFilename == null) || ("".equals(loadedPlaylistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadedPlaylistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(loadedPlaylistFilename, maxAgeInMillisecs);
                    // Cancellation takes priority over a result: if any of the three cancel
                    // signals is set, the status is CANCELLED_LOADING and any playlist that was
                    // read is dropped.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(loadedPlaylistFilename, null);
                    } else if (playlist != null) {

                        final Intent broadcastPlaylistLoadedIntent = new Intent();
                        broadcastPlaylistLoadedIntent.setAction(
                                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared current playlist is replaced before the broadcast is sent, so
                        // receivers can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);

                        broadcastPlaylistLoadedIntent.putExtra(
                                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME",
                                loadedPlaylistFilename);
                        broadcastPlaylistLoadedIntent.putExtra(
                                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastPlaylistLoadedIntent);

                    } else {
                        // Reached for stale, missing and failed loads; the STATUS extra tells
                        // receivers which one, for example STALE or NOT_FOUND.
                        final Intent broadcastPlaylistNotLoadedIntent = new Intent();
                        broadcastPlaylistNotLoadedIntent.setAction(
                                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastPlaylistNotLoadedIntent.putExtra(
                                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastPlaylistNotLoadedIntent.putExtra(
                                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME",
                                loadedPlaylistFilename);

                        broadcastManager.sendBroadcast(broadcastPlaylistNotLoadedIntent);
                    }
                }

            } else if ("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
                // must have set it first; without one it ends in ERROR_EXPANDING with neither
                // filename nor id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;

                    // All four resource ids must be supplied; the default 0 is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    final String expandedPlaylistFilename = intent.getStringExtra(
                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string; a missing
                    // filename passes this test because "".equals(null) is false, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist =
                            (!"".equals(expandedPlaylistFilename)) &&
                                    intent.getBooleanExtra(
                                            "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    // Checked once before the expansion starts; a cancel that arrives during it is
                    // seen later through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander starts from the id and name of the current
                            // playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(trackTypesResId);
                                // Copies the metadata so the expanded playlist keeps the
                                // description, author, artwork and category of the one it came from.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;

                                expandedPlaylist =
                                        expander.addTracks(fileNames,
                                                titles,
                                                descriptions,
                                                types)
                                                .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                currentPlaylist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist as it was before expansion; the
                        // shared current playlist is switched to the expanded one only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        final Intent broadcastPlaylistExpandedIntent = new Intent();
                        broadcastPlaylistExpandedIntent.setAction(
                                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);
                        broadcastPlaylistExpandedIntent.putExtra(
                                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastPlaylistExpandedIntent);

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null,
                                currentPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if ("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // The status is set to SAVING here and again inside savePlaylist; no current
                // playlist or a bad filename turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                final String playlistFilename = intent.getStringExtra(
                        "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);

            } else if ("comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // nothing to do, cancellation is handled in onStartCommand()
            }
        }
    }


    /**
     * The STATUS extra is read from the status field at call time, so callers set the failure
     * status first; filename and playlist id are left out when null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(
                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastErrorIntent.putExtra(
                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(
                    "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(
                    "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }


    /**
     * Sent only after write has returned without throwing.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastPlaylistSavedIntent = new Intent();
        broadcastPlaylistSavedIntent.setAction(
                "comk.kapurajaib.dangdut.happyasmara.Audioplayer_1581579897_3a3724d1a4.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastPlaylistSavedIntent.putExtra(
                "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastPlaylistSavedIntent);
    }

}
