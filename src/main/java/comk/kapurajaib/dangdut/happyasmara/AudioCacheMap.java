package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map from a URI to its cache item, holding at most maxSize items. Past that the least
 * recently used item is dropped and its downloaded file deleted. It is kept as JSON in an
 * app-private file.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0 every item added is trimmed at once, so EMPTY never holds an item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheManager.StatusListener statusListener;
	public volatile DeleteCallback deleteCallback;

	private final int maxSize;
	/**
	 * Access order is on: get and put move an entry to the end, so iteration runs from least to
	 * most recently used. trim and write rely on that; containsKey does not change the order.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean isStored(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized CacheItemState getStatus(String key) {
		CacheItem item = items.get(key);
		// An unknown key reports READY without creating an item.
		return item != null ? item.status : CacheItemState.READY;
	}

	/**
	 * The listener is called after the lock is released, so a slow listener does not hold other
	 * threads off the map.
	 */
	public void setStatus(String key, CacheItemState status) {
		synchronized (this) {
			itemOf(key).status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		itemOf(key).progress = progress;
	}

	public void setProgressAndStatus(String key, int progress, CacheItemState status) {
		synchronized (this) {
			CacheItem item = itemOf(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		itemOf(key).downloaded = downloaded;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = itemOf(key);
		item.path = path;
		item.name = new File(path).getName();
	}

	public synchronized String getName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.name : "";
	}

	/**
	 * @return A copy of the item, or an empty item when the key is not held.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy, so callers cannot change a held item outside the lock.
		return item != null ? item.copy() : CacheItem.empty();
	}

	/**
	 * The cache folder lies under the temporary folder, which Android points at the app's cache
	 * folder, so it is known before any Context exists.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * @return A path in the cache folder named after the URI's last segment, numbered when a file
	 * or another item already has that name.
	 */
	public synchronized String createPath(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		String name = segment != null && segment.length() > 0 ? segment : "audio";
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// For example, "song.mp3" gives "song-1.mp3", then "song-2.mp3". Paths held by items count
		// as taken even before their file exists. A name whose only dot is at index 0 gets no
		// extension split, e.g. ".mp3-1".
		for (int number = 1; file.exists() || isPathTaken(file.getPath()); number++) {
			file = new File(getDirectory(), base + "-" + number + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Callers must hold this map's lock.
	 */
	private boolean isPathTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) return true;
		}
		return false;
	}

	/**
	 * Adds the other map's items to this one, replacing items of the same URIs.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's lock is released before this one is taken, so two maps merging into each
		// other never hold both locks. The copies keep the maps from sharing item objects.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
			trim();
		}
	}

	/**
	 * Callers must hold the lock. A new item goes to the most recent end, so trim drops older
	 * items first. Only with maxSize 0 or less does it drop the new item, and the item returned is
	 * then no longer in the map.
	 */
	private CacheItem itemOf(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void notifyStatus(String key, CacheItemState status) {
		CacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Drops the least recently used items past maxSize, deleting their downloaded files.
	 */
	private void trim() {
		// Entries are removed through the iterator. Removing them through the map while iterating
		// would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > maxSize) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			CacheItem item = entry.getValue();
			eldest.remove();
			// Only downloaded items with a path have a file deleted, and only then is the callback
			// told, with the result of the delete.
			if (item.downloaded && item.path.length() > 0) {
				boolean success = new File(item.path).delete();
				if (deleteCallback != null) {
					deleteCallback.onDelete(entry.getKey(), item.path, success);
				}
			}
		}
	}

	/**
	 * Reads a map saved by write from the app-private file of that name.
	 *
	 * @throws java.io.FileNotFoundException When there is no such file.
	 * @throws IOException When the file cannot be read or holds no cache map.
	 */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		}
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			// A read map starts with no delete callback and no status listener.
			AudioCacheMap map = new AudioCacheMap(json.getInt("maxSize"), null);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				// Items are added in file order, least recently used first, which restores the
				// access order. A file with more items than maxSize loses its oldest ones here,
				// and their downloaded files are deleted.
				CacheItem item = map.itemOf(entry.getString("uri"));
				item.path = entry.getString("path");
				item.name = entry.getString("name");
				item.status = CacheItemState.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				item.downloaded = entry.getBoolean("downloaded");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " holds no audio cache map", e);
		}
	}

	/**
	 * Writes the map as JSON to the app-private file of that name, least recently used item first.
	 */
	public void write(Context context, String filename) throws IOException {
		String text;
		try {
			JSONArray array = new JSONArray();
			// The lock covers only building the array, and the file is written after it is
			// released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.path)
						.put("name", item.name)
						.put("status", item.status.name())
						.put("progress", item.progress)
						.put("downloaded", item.downloaded));
				}
			}
			text = new JSONObject().put("maxSize", maxSize).put("items", array).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
