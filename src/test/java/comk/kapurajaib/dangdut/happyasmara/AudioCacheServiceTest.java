/*
 * Robolectric tests that drive AudioCacheService against a local HttpServer. The server sends
 * 20000 bytes of audio, and the path prefix picks its behaviour: /page is served as text/html,
 * /missing returns 404, and /slow stalls after 8192 bytes until slowRelease is counted down. The
 * tests record the service's broadcasts into a list and poll the host with runUntil until a
 * broadcast or item state turns up. They then check cached files, item states, foreground state
 * and the saved JSON cache files.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes of the intents sent to the service, of the broadcasts it sends, and of their
	 * extras.
	 */
	private static final String ACTION = "comk.kapurajaib.dangdut.happyasmara.AudioCache.action.";
	private static final String BROADCAST = "comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.";
	private static final String EXTRA = "comk.kapurajaib.dangdut.happyasmara.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * setUp fills it with (byte) i, so a misordered or dropped chunk makes the byte-exact
	 * comparison fail.
	 */
	private final byte[] audio = new byte[20000];
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Holds every /slow response after its first chunk; tearDown counts it down so that a stalled
	 * handler can finish before the server stops.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private AudioCacheService service;
	private ServiceHost host;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < audio.length; i++) audio[i] = (byte) i;
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// -1 means a 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A known length of 20000 lets the progress notification show 20000 as its
				// maximum.
				exchange.sendResponseHeaders(200, audio.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// The first 8192 bytes are flushed before any stall, so the slow test can see
					// progress of exactly 8192.
					out.write(audio, 0, 8192);
					out.flush();
					if (path.startsWith("/slow")) slowRelease.await(20, TimeUnit.SECONDS);
					out.write(audio, 8192, audio.length - 8192);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			exchange.close();
		});
		server.start();
		// Files left by earlier tests are removed, because an existing name makes createPath add a
		// suffix such as "-1", and then the expected "slow.mp3" path would not match.
		File directory = new File(AudioCacheMap.EMPTY.getDirectory());
		File[] files = directory.listFiles();
		if (files != null) for (File file : files) file.delete();

		ServiceHost.resetBroadcasts();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		host = new ServiceHost(service);
		IntentFilter filter = new IntentFilter();
		// CANCELLED is not recorded, so the cancel test waits on the item's status instead.
		for (String action : new String[] {"LOADED", "SAVED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
			filter.addAction(BROADCAST + action);
		}
		ServiceHost.record(filter, broadcasts);
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String action, String extra, String value) {
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	/**
	 * The whole list is scanned, so the latest matching broadcast wins; the result is null when
	 * there is none.
	 */
	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : broadcasts) if (intent.getAction().equals(BROADCAST + broadcast)) found = intent;
		return found;
	}

	private void runUntil(String broadcast) {
		host.runUntil(() -> last(broadcast) != null);
	}

	/**
	 * Returns only after the item reports DOWNLOADED, so callers can read its path right away.
	 */
	private String download(String path) {
		String uri = url(path);
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
		host.runUntil(() -> service.getCacheItem(uri).status == CacheItemState.DOWNLOADED);
		return uri;
	}

	@Test
	public void downloadFetchesIntoTheCacheAndLeavesTheForeground() throws Exception {
		String uri = url("/slow.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		// The service goes to the foreground as soon as the download is requested.
		assertFalse(shadowOf(service).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The server is still stalled here, so progress stops at 8192 of 20000 until slowRelease
		// is counted down.
		host.runUntil(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 8192;
		});
		assertEquals(audio.length, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		slowRelease.countDown();
		runUntil("DOWNLOADED");

		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItemState.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		// The cached file is named after the URI's last path segment, inside the cache directory.
		assertEquals(new File(service.getCacheDirectory(), "slow.mp3").getPath(), item.path);
		assertEquals("slow.mp3", service.getItemName(uri));
		assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
		assertTrue(broadcasts.indexOf(last("DOWNLOADING")) < broadcasts.indexOf(last("DOWNLOADED")));
		assertEquals(item.path, last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The autoplay PendingIntent passed with the request is fired once the download ends.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedUriIsNotFetchedAgain() {
		String uri = download("/song.mp3");
		// Waiting until the foreground has stopped means that the request count taken next
		// includes the first download.
		host.runUntil(() -> shadowOf(service).isForegroundStopped());
		int fetched = requests.get();

		// The call reports success, but it starts nothing and makes no new request; the service
		// answers with ALREADY_IN_CACHE instead.
		assertTrue(service.startDownload(uri, false, false, null));
		assertTrue(host.deliverStarted().isEmpty());
		runUntil("ALREADY_IN_CACHE");
		assertEquals(fetched, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadsReportAnErrorAndLeaveTheForeground() {
		// /page fails on its text/html type and /missing on its 404; both must end in ERROR with
		// the item left uncached.
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			broadcasts.clear();
			String uri = url(path);
			service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
			runUntil("ERROR");
			assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").length() > 0);
			assertEquals(CacheItemState.ERROR, service.getCacheItem(uri).status);
			assertFalse(service.isInCache(uri));
			assertTrue(shadowOf(service).isForegroundStopped());
		}
		// The loop's last pass was /missing, so the error names the 404.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, downloadFile refuses at once and starts no work.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(url("/song.mp3")));
		assertTrue(host.deliverStarted().isEmpty());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() {
		String uri = url("/slow.mp3");
		service.downloadFile(uri);
		// The server is stalled after the first chunk, so the cancel lands while the download is
		// running.
		host.runUntil(() -> service.getCacheItem(uri).status == CacheItemState.DOWNLOADING);
		String path = service.getCachePath(uri);

		service.cancelDownload(uri);
		host.deliverStarted();
		// Releasing the stall lets the downloader read the next chunk, see the cancel before
		// writing it, and delete the partial file.
		slowRelease.countDown();
		host.runUntil(() -> service.getCacheItem(uri).status == CacheItemState.CANCELLED);

		// Neither the final file nor its ".part" file may remain after a cancel.
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isInCache(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = download("/song.mp3");
		String path = service.getCachePath(uri);
		service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
		runUntil("DELETED");
		assertFalse(new File(path).exists());
		assertEquals(CacheItemState.READY, service.getCacheItem(uri).status);
		assertFalse(service.isInCache(uri));

		// A non-empty folder in the file's place cannot be deleted.
		String other = download("/other.mp3");
		File blocker = new File(service.getCachePath(other));
		// A non-empty folder put in place of the cached file makes File.delete fail.
		assertTrue(blocker.delete() && blocker.mkdir() && new File(blocker, "x").createNewFile());
		service.onStartCommand(action("DELETE", "FROM_URI", other), 0, 3);
		runUntil("ERROR");
		assertEquals("Unable to delete " + blocker.getPath(), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isInCache(other));
	}

	@Test
	public void savedCacheLoadsBackInANewService() {
		// The file does not exist yet, so switching to it reports an ERROR; the test waits for it
		// before changing items.
		service.switchToFile("saved.json");
		host.runUntil(() -> last("ERROR") != null);
		String uri = url("/saved.mp3");
		// The progress of 42 and the CANCELLED status are both checked after the reload.
		service.setItemStatusAt(uri, 42, CacheItemState.CANCELLED);
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.json"), 0, 1);
		runUntil("SAVED");

		// Nothing changed since the last save, so ONLY_IF_CHANGED starts no work.
		service.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
		assertTrue(host.deliverStarted().isEmpty());

		// A new process has no map registered under the file's name.
		AudioCacheService.registerCache("saved.json", null);
		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.onStartCommand(action("LOAD_CACHE", "FILENAME", "saved.json"), 0, 1);
		loaded.switchToFile("saved.json");
		runUntil("LOADED");
		assertEquals(CacheItemState.CANCELLED, loaded.getCacheItem(uri).status);
		assertEquals(42, loaded.getCacheItem(uri).progress);

		broadcasts.clear();
		// Loading a file that does not exist reports an ERROR.
		loaded.onStartCommand(action("LOAD_CACHE", "FILENAME", "absent.json"), 0, 2);
		runUntil("ERROR");
	}

	@Test
	public void switchAndMergeMoveItemsBetweenFiles() throws Exception {
		// The first argument caps the number of items, as the eviction test shows with 2; the
		// listener is null.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("other-uri", CacheItemState.ERROR);
		other.write(app, "other.json");
		other.write(app, "merged.json");
		service.switchToFile("first.json");
		host.runUntil(() -> last("ERROR") != null);
		service.setItemStatus("first-uri", CacheItemState.QUEUED);

		// Switching away saves first.json and registers its map, which the poll below waits for.
		service.switchToFile("other.json");
		runUntil("LOADED");
		assertTrue(service.isItemStored("other-uri"));
		assertFalse(service.isItemStored("first-uri"));
		host.runUntil(() -> AudioCacheService.getCache("first.json") != null && app.getFileStreamPath("first.json").exists());
		assertTrue(AudioCacheMap.read(app, "first.json").isStored("first-uri"));

		broadcasts.clear();
		service.switchToFile("first.json");
		// Merging adds the other file's items to the current map and then deletes merged.json.
		service.mergeCache("merged.json");
		runUntil("LOADED");
		host.runUntil(() -> !app.getFileStreamPath("merged.json").exists());
		assertTrue(service.isItemStored("first-uri"));
		assertTrue(service.isItemStored("other-uri"));

		// A missing merge file is remembered in shared preferences under "notfound_" plus its
		// name, so the second merge of it starts nothing.
		service.mergeCache("nowhere.json");
		assertEquals(1, host.deliverStarted().size());
		host.runUntil(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).contains("notfound_nowhere.json"));
		service.mergeCache("nowhere.json");
		assertTrue(host.deliverStarted().isEmpty());
	}

	@Test
	public void aDownloadForAnotherFileIsRecordedThere() throws Exception {
		// A broadcast shaped like FileDownloader's, naming another cache file; the service must
		// record it in that file and not in its own map.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.json")
				.putExtra(EXTRA + "FROM_URI", "key-uri")
				.putExtra(EXTRA + "TO_PATH", "/music/key.mp3"));
		runUntil("DOWNLOADED");
		assertEquals("key-uri", last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("/music/key.mp3", last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		AudioCacheMap recorded = AudioCacheMap.read(app, "elsewhere.json");
		assertTrue(recorded.isCached("key-uri"));
		assertEquals("/music/key.mp3", recorded.getPath("key-uri"));
		assertFalse(service.isItemStored("key-uri"));
	}

	@Test
	public void theMapDropsItsLeastRecentlyUsedItem() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The listener receives the evicted key, its path and whether the file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		File directory = new File(map.getDirectory());
		directory.mkdirs();
		for (String key : new String[] {"a", "b"}) {
			map.setPath(key, new File(directory, key).getPath());
			assertTrue(new File(map.getPath(key)).createNewFile());
			map.setDownloaded(key, true);
		}
		// Reading "a" makes "b" the least recently used, so adding "c" past the capacity of 2
		// evicts "b" and deletes its file.
		map.getStatus("a");
		map.setStatus("c", CacheItemState.QUEUED);
		assertEquals(List.of("b true"), deleted);
		assertFalse(map.isStored("b"));
		assertTrue(map.isStored("a"));
		assertFalse(new File(directory, "b").exists());

		// The URI ends in "a", whose file exists, so createPath picks "a-1" without creating it.
		String path = map.createPath("http://host/dir/a");
		assertNotEquals(map.getPath("a"), path);
		assertFalse(new File(path).exists());
		assertEquals("a-1", new File(path).getName());
	}

	@Test
	public void statusChangesReachTheClientAndTheBroadcast() {
		List<String> heard = new ArrayList<>();
		service.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		service.setItemStatus("some-uri", CacheItemState.QUEUED);
		host.runUntil(() -> last("STATUS_CHANGE") != null);
		assertEquals(List.of("some-uri QUEUED"), heard);
		assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals("some-uri", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
		// A status change alone must not start any service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
