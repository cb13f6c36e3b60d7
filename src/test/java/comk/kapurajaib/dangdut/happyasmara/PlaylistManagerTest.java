/*
 * Puts each of the eight per-screen playlist manager IntentServices through the same scenarios:
 * loading fresh, stale, missing, unnamed and malformed files; expanding the resource arrays and
 * saving; saving; and cancelling before an expand or during a load. Because the managers name
 * their static calls differently, each is wrapped in a Manager record of method references. A run
 * starts an intent in a new service instance, then lets ServiceHost idle the main looper until a
 * closing local broadcast arrives. These broadcasts are collected by one receiver registered in
 * setUp for every manager's action names. Results are checked through the broadcast extras, the
 * manager's static status getter and its static current playlist.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this single prefix across managers, while actions and broadcasts use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "comk.kapurajaib.dangdut.happyasmara.PlaylistManager.extra.";

	/** One manager's class and its own names for the statics that its player calls. */
	private static final class Manager {
		final Class<? extends IntentService> type;
		/**
		 * Built from the id so that actions read prefix + "action." + name and broadcasts read
		 * prefix + "broadcast." + name.
		 */
		final String prefix;
		/**
		 * The manager's own factory for a load intent, taking a context and a file name.
		 */
		final BiFunction<Context, String, Intent> loadIntent;
		/**
		 * Reads the manager's last PlaylistStatus through a context.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> current;

		Manager(Class<? extends IntentService> type, String id, BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
			this.type = type;
			this.prefix = "comk.kapurajaib.dangdut.happyasmara.Audioplayer_" + id + ".PlaylistManager.";
			this.loadIntent = loadIntent;
			this.status = status;
			this.setCurrent = setCurrent;
			this.current = current;
		}
	}

	/**
	 * The id string passed to each entry must match the middle of its class name, because it
	 * becomes the action and broadcast prefix.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audioplayer_1581578419_e47ca34529_PlaylistManager.class, "1581578419_e47ca34529", Audioplayer_1581578419_e47ca34529_PlaylistManager::createLoadIntent, Audioplayer_1581578419_e47ca34529_PlaylistManager::getStatus, Audioplayer_1581578419_e47ca34529_PlaylistManager::setCurrentPlaylist, Audioplayer_1581578419_e47ca34529_PlaylistManager::getCurrentPlaylist),
		new Manager(Audioplayer_1581579313_d909973fc4_PlaylistManager.class, "1581579313_d909973fc4", Audioplayer_1581579313_d909973fc4_PlaylistManager::newLoadIntent, Audioplayer_1581579313_d909973fc4_PlaylistManager::getSavedStatus, Audioplayer_1581579313_d909973fc4_PlaylistManager::setLoadedPlaylist, Audioplayer_1581579313_d909973fc4_PlaylistManager::getLoadedPlaylist),
		new Manager(Audioplayer_1581579897_3a3724d1a4_PlaylistManager.class, "1581579897_3a3724d1a4", Audioplayer_1581579897_3a3724d1a4_PlaylistManager::createLoadIntent, Audioplayer_1581579897_3a3724d1a4_PlaylistManager::getStatus, Audioplayer_1581579897_3a3724d1a4_PlaylistManager::setCurrentPlaylist, Audioplayer_1581579897_3a3724d1a4_PlaylistManager::getCurrentPlaylist),
		new Manager(Audioplayer_1596267462_c8b1589e2d_PlaylistManager.class, "1596267462_c8b1589e2d", Audioplayer_1596267462_c8b1589e2d_PlaylistManager::createLoadIntent, Audioplayer_1596267462_c8b1589e2d_PlaylistManager::readStatus, Audioplayer_1596267462_c8b1589e2d_PlaylistManager::setCurrentPlaylist, Audioplayer_1596267462_c8b1589e2d_PlaylistManager::getCurrentPlaylist),
		new Manager(Audioplayer_1601969436_fe1d97ebbe_PlaylistManager.class, "1601969436_fe1d97ebbe", Audioplayer_1601969436_fe1d97ebbe_PlaylistManager::createLoadIntent, Audioplayer_1601969436_fe1d97ebbe_PlaylistManager::readStatus, Audioplayer_1601969436_fe1d97ebbe_PlaylistManager::setLoadedPlaylist, Audioplayer_1601969436_fe1d97ebbe_PlaylistManager::getLoadedPlaylist),
		new Manager(Audioplayer_1601969775_567af16796_PlaylistManager.class, "1601969775_567af16796", Audioplayer_1601969775_567af16796_PlaylistManager::createLoadIntent, Audioplayer_1601969775_567af16796_PlaylistManager::readStatus, Audioplayer_1601969775_567af16796_PlaylistManager::setCurrentPlaylist, Audioplayer_1601969775_567af16796_PlaylistManager::getCurrentPlaylist),
		new Manager(Audioplayer_1601970060_2c1481ae1d_PlaylistManager.class, "1601970060_2c1481ae1d", Audioplayer_1601970060_2c1481ae1d_PlaylistManager::createLoadIntent, Audioplayer_1601970060_2c1481ae1d_PlaylistManager::readStatus, Audioplayer_1601970060_2c1481ae1d_PlaylistManager::setCurrentPlaylist, Audioplayer_1601970060_2c1481ae1d_PlaylistManager::getCurrentPlaylist),
		new Manager(Audioplayer_1609921761_9c15a1cc53_PlaylistManager.class, "1609921761_9c15a1cc53", Audioplayer_1609921761_9c15a1cc53_PlaylistManager::createLoadIntent, Audioplayer_1609921761_9c15a1cc53_PlaylistManager::getStatus, Audioplayer_1609921761_9c15a1cc53_PlaylistManager::setCurrentPlaylist, Audioplayer_1609921761_9c15a1cc53_PlaylistManager::getCurrentPlaylist),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver from setUp; run and some tests clear it, so indexes count from the
	 * start of one scenario.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Built with no services, so every intent this host delivers goes to a new instance of its
	 * service class.
	 */
	private final ServiceHost host = new ServiceHost();

	@Before
	public void setUp() {
		ServiceHost.resetBroadcasts();
		IntentFilter filter = new IntentFilter();
		for (Manager manager : MANAGERS) {
			// Five broadcast names for each of eight managers put 40 actions into this one filter.
			for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(manager.prefix + "broadcast." + broadcast);
			}
		}
		// Registering after the reset matters: a receiver on the discarded instance would never
		// see broadcasts sent through the new one.
		ServiceHost.record(filter, broadcasts);
	}

	private static Playlist playlist(String id) {
		// Every metadata field is set so that load, expand and save round trips can be checked
		// field by field.
		Playlist playlist = new Playlist(id, "Name of " + id);
		playlist.description = "About " + id;
		playlist.author = "Author";
		playlist.artwork = "cover.png";
		playlist.category = "Dangdut";
		playlist.tracks.add(new AudioItem("Title", "Description", "audio/a.mp3", "audio/mpeg"));
		return playlist;
	}

	/** Runs the intent in a new instance of the manager and returns the broadcast that ends it. */
	private Intent run(Manager manager, Intent intent) {
		broadcasts.clear();
		// Flags 0 and start id 1 suit a fresh instance.
		Robolectric.buildService(manager.type, intent).create().startCommand(0, 1);
		// An expand that saves reports PLAYLIST_EXPANDED before the save's own broadcast, so the
		// wait skips it; otherwise run would return the expanded broadcast instead of
		// PLAYLIST_SAVED.
		host.runUntil(() -> !broadcasts.isEmpty() && !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("EXPANDED"));
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent action(Manager manager, String action, String filename) {
		// The component is explicit; the file name may be null, as it is for CANCEL.
		return new Intent(manager.prefix + "action." + action, null, app, manager.type).putExtra(EXTRA + "FILENAME", filename);
	}

	private static void assertBroadcast(Manager manager, String broadcast, Intent intent) {
		assertEquals(manager.prefix + "broadcast." + broadcast, intent.getAction());
	}

	@Test
	public void loadReportsFreshStaleMissingAndBrokenPlaylists() throws Exception {
		for (Manager manager : MANAGERS) {
			// The playlist id is set to the prefix so that the PLAYLIST_ID extra and the
			// AudioService lookup below can be matched against it.
			new Playlist.PlaylistLoader(playlist(manager.prefix)).write(app, "saved.json");
			Intent loaded = run(manager, manager.loadIntent.apply(app, "saved.json"));
			assertBroadcast(manager, "PLAYLIST_LOADED", loaded);
			assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
			assertEquals(manager.prefix, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
			assertEquals("Title", manager.current.get().tracks.get(0).title);
			assertEquals("Dangdut", manager.current.get().category);
			// The manager hands the very same loaded instance to AudioService under the playlist
			// id.
			assertSame(manager.current.get(), AudioService.getLoadedPlaylist(manager.prefix));

			// The file was written before the first load, so after this sleep it is at least 5ms
			// old, which exceeds the 1ms maximum age and yields NOT_LOADED with STALE.
			Thread.sleep(5);
			Intent stale = run(manager, action(manager, "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
			assertBroadcast(manager, "PLAYLIST_NOT_LOADED", stale);
			assertEquals(PlaylistStatus.STALE, manager.status.apply(app));

			assertEquals("NOT_FOUND", run(manager, manager.loadIntent.apply(app, "absent.json")).getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.NOT_FOUND, manager.status.apply(app));

			// An empty file name gives an ERROR broadcast, and the saved status becomes
			// ERROR_LOADING.
			assertBroadcast(manager, "ERROR", run(manager, manager.loadIntent.apply(app, "")));
			assertEquals(PlaylistStatus.ERROR_LOADING, manager.status.apply(app));
			try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
				// A number where the track list belongs makes the file valid JSON but not a
				// readable playlist, which ends in ERROR_LOADING.
				out.write("{\"tracks\": 3}".getBytes(StandardCharsets.UTF_8));
			}
			assertEquals("ERROR_LOADING", run(manager, manager.loadIntent.apply(app, "broken.json")).getStringExtra(EXTRA + "STATUS"));
		}
	}

	private Intent expandIntent(Manager manager) {
		// Passes the resource ids of four parallel arrays: file, title, description and type, one
		// entry per track. It also asks for the result to be saved to expanded.json.
		return action(manager, "EXPAND", "expanded.json")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandBuildsTheTracksFromTheArraysAndSaves() throws Exception {
		for (Manager manager : MANAGERS) {
			// With no current playlist to serve as a template, expanding fails with ERROR and
			// ERROR_EXPANDING.
			manager.setCurrent.accept(null);
			Intent expand = expandIntent(manager);
			assertBroadcast(manager, "ERROR", run(manager, expand));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));

			Playlist template = playlist(manager.prefix);
			template.tracks.clear();
			manager.setCurrent.accept(template);
			// The template is also registered with AudioService, so the null check below shows
			// that expanding clears AudioService's loaded playlist for that id.
			AudioService.onPlaylistLoaded(template);
			assertBroadcast(manager, "PLAYLIST_SAVED", run(manager, expand));
			// The expand broadcast comes first and carries the playlist id; run has already
			// returned the final PLAYLIST_SAVED.
			assertBroadcast(manager, "PLAYLIST_EXPANDED", broadcasts.get(0));
			assertEquals(manager.prefix, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertNull(AudioService.getLoadedPlaylist(manager.prefix));

			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(app, "expanded.json");
			// Both the in-memory current playlist and the copy read back from disk must keep the
			// template's metadata and hold three tracks built from the arrays; the second track is
			// checked entry by entry.
			for (Playlist playlist : new Playlist[] {manager.current.get(), loader.read(app)}) {
				assertEquals("Name of " + manager.prefix, playlist.name);
				assertEquals("About " + manager.prefix, playlist.description);
				assertEquals("Author", playlist.author);
				assertEquals("cover.png", playlist.artwork);
				assertEquals("Dangdut", playlist.category);
				assertEquals(3, playlist.tracks.size());
				AudioItem track = playlist.tracks.get(1);
				assertEquals("Lagu Dua", track.title);
				assertEquals("A slow verse on the keyboard", track.description);
				assertEquals("audio/lagu_dua.mp3", track.location);
				assertEquals("audio/mpeg", track.type);
			}
		}
	}

	@Test
	public void anExpandAfterACancelReportsOnlyTheCancel() {
		for (Manager manager : MANAGERS) {
			manager.setCurrent.accept(playlist(manager.prefix));
			broadcasts.clear();
			// One service instance receives CANCEL, then EXPAND, then SAVE, in start-id order, so
			// all three are queued in the same service.
			ServiceController<? extends IntentService> service = Robolectric.buildService(manager.type, action(manager, "CANCEL", null)).create().startCommand(0, 1);
			service.withIntent(expandIntent(manager)).startCommand(0, 2);
			// A save without a file name ends the queue with an error of its own.
			service.withIntent(action(manager, "SAVE", "")).startCommand(0, 3);
			host.runUntil(() -> !broadcasts.isEmpty() && "ERROR_SAVING".equals(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS")));
			// Only two broadcasts arrive, CANCELLED_EXPANDING and then ERROR_SAVING, so the expand
			// sends neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED.
			assertEquals(2, broadcasts.size());
			assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		for (Manager manager : MANAGERS) {
			manager.setCurrent.accept(playlist(manager.prefix));
			assertBroadcast(manager, "PLAYLIST_SAVED", run(manager, action(manager, "SAVE", "current.json")));
			assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.open(app, "current.json");
			assertEquals("About " + manager.prefix, loader.read(app).description);
			assertEquals("audio/a.mp3", loader.read(app).tracks.get(0).location);

			// Saving fails with ERROR_SAVING in two cases: an empty file name, and no current
			// playlist.
			assertEquals("ERROR_SAVING", run(manager, action(manager, "SAVE", "")).getStringExtra(EXTRA + "STATUS"));
			manager.setCurrent.accept(null);
			assertEquals("ERROR_SAVING", run(manager, action(manager, "SAVE", "current.json")).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelDuringALoadReportsCancelledLoading() throws Exception {
		for (Manager manager : MANAGERS) {
			// The load blocks on a named pipe until the test writes the playlist into it.
			File pipe = app.getFileStreamPath("pipe.json");
			// The pipe left over from the previous manager is deleted first, because mkfifo fails
			// when the path already exists.
			pipe.delete();
			// The app's files directory may not exist yet, and mkfifo needs it.
			pipe.getParentFile().mkdirs();
			// The test depends on a mkfifo command on the host that exits with 0.
			assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
			broadcasts.clear();
			ServiceController<? extends IntentService> service = Robolectric.buildService(manager.type, manager.loadIntent.apply(app, "pipe.json")).create().startCommand(0, 1);
			// The cancel is started on the same instance while the load is still waiting on the
			// pipe.
			service.withIntent(action(manager, "CANCEL", null)).startCommand(0, 2);
			// The playlist is serialized to a normal file first so that its exact bytes can be
			// copied into the pipe.
			new Playlist.PlaylistLoader(playlist(manager.prefix)).write(app, "source.json");
			// Opening a FIFO for writing blocks until a reader has it open, so this write reaches
			// the waiting load.
			try (OutputStream out = new FileOutputStream(pipe)) {
				out.write(Files.readAllBytes(app.getFileStreamPath("source.json").toPath()));
			}
			host.runUntil(() -> !broadcasts.isEmpty());
			assertBroadcast(manager, "ERROR", broadcasts.get(0));
			assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			// Although the whole playlist arrives, the load ends as an ERROR with
			// CANCELLED_LOADING, and the saved status says the same.
			assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(app));
		}
	}
}
