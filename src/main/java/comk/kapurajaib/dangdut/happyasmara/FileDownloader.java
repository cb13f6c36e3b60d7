/*
 * Runs download requests one at a time on the IntentService worker thread: a request without an
 * action fetches FROM_URI over HTTP, checks the status and MIME type, streams the body into
 * TO_PATH plus ".part" and renames it only once complete. Cancels are shared through the static
 * map of cancel times, which onStartCommand fills on the main thread and the worker reads between
 * chunks. Each step goes out as a local broadcast that carries the request's URI, path and cache
 * filename.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread through a partial file that is renamed at the
 * end, and reports each step by local broadcast. A CANCEL intent stops the download of its URI
 * that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "comk.kapurajaib.dangdut.happyasmara.FileDownloader.action.CANCEL";
	private static final String EXTRA = "comk.kapurajaib.dangdut.happyasmara.extra.";

	/**
	 * Time of the last cancel of each URI. Static, as a cancel is acted on while the download of
	 * the same URI runs on the worker thread.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is recorded here and not in onHandleIntent, because the worker handles queued
		// intents in order and would reach the cancel only after the download it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// With no TIMESTAMP the cancel is stamped now, so every request of this URI
				// stamped earlier counts as cancelled.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// A CANCEL intent is passed on too, so that the queue stops the service after it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only action-less intents are downloads; CANCEL intents also come through the queue and
		// end here.
		if (intent == null || intent.getAction() != null) return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request with no TIMESTAMP gets 0, so any cancel ever recorded for its URI, for example
		// one at 1500, stops it at once, since 1500 >= 0.
		long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(toPath);
		File partialFile = new File(toPath + ".part");
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcastError(intent, toPath + " exists");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			// Only 2xx passes: 404 / 100 is 4 and gives an error, while 204 / 100 is 2 and goes
			// on.
			if (responseCode / 100 != 2) {
				broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			// Parameters are dropped, so "audio/mpeg; charset=x" is checked as "audio/mpeg"; a
			// missing header gives "".
			String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				broadcastError(intent, "Unacceptable type " + mimeType);
				return;
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partialFile)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					// Checked before each write, so no chunk read after a cancel reaches the
					// partial file.
					if (isCancelled(fromUri, requestTime)) break;
					out.write(buffer, 0, count);
					progressBytes += count;
					Intent progress = intentFor(intent, "PROGRESS");
					progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			// Checked again because the loop also ends at end of stream; a cancel that arrives
			// after the last chunk still discards the file.
			if (isCancelled(fromUri, requestTime)) {
				partialFile.delete();
				broadcast(intent, "CANCELLED");
			} else if (partialFile.renameTo(file)) {
				Intent downloaded = intentFor(intent, "DOWNLOADED");
				downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
				PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
				if (autoplayIntent != null) {
					downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
			} else {
				partialFile.delete();
				broadcastError(intent, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			partialFile.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * A request stamped 1000 with a cancel at 1500 counts as cancelled; a later request stamped
	 * 2000 against that same cancel runs.
	 */
	private static boolean isCancelled(String fromUri, long requestTime) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= requestTime;
	}

	/**
	 * Every broadcast copies these three extras from the request so that receivers can match it to
	 * its download.
	 */
	private Intent intentFor(Intent request, String broadcast) {
		Intent intent = new Intent(BROADCAST + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void broadcast(Intent request, String broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentFor(request, broadcast));
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = intentFor(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
