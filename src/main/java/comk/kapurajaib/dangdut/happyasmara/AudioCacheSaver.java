package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and broadcasts
 * SAVED or ERROR. It is started in the foreground, so it enters it at once.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.extra.FILENAME";
	/**
	 * AudioCacheUpdater uses the same ID, so both services show one and the same notification.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the cache's file services show while they are in the foreground.
	 */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.app_name))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is done in onCreate, so the service is in the foreground once per instance before
		// any queued intent is handled.
		startForeground(NOTIFICATION_ID, savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Only a map registered under filename is written. With none, the result is ERROR and the
		// file is left as it was.
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// The failure reaches callers only through the ERROR broadcast.
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
