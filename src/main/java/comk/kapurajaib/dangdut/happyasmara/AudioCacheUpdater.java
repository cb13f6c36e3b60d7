package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file: KEY is marked downloaded at PATH in
 * the map registered under AUDIO_CACHE_FILENAME, else the one saved in it, else a new one, and the
 * map is written. Broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "comk.kapurajaib.dangdut.happyasmara.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if (!"comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		// The action starts as SAVED and becomes ERROR on failure. KEY, PATH and the autoplay
		// extras are added only on success.
		Intent resultIntent = new Intent("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					// The registered map comes first, so the in-memory map is the one updated. A
					// map read here is not registered.
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// Only a missing file starts a new map. A file that cannot be read or parsed
					// ends in ERROR and is not overwritten.
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// setPath creates the item when it is missing, which can trim the oldest items and
			// delete their files.
			cache.setPath(key, path);
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItemState.DOWNLOADED);
			cache.write(this, filename);
			resultIntent.putExtra(EXTRA + "KEY", key);
			resultIntent.putExtra(EXTRA + "PATH", path);
			resultIntent.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
			if (autoplayIntent != null) {
				resultIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
			}
		} catch (IOException e) {
			e.printStackTrace();
			resultIntent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.ERROR");
		}
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename is echoed on both outcomes.
		resultIntent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
