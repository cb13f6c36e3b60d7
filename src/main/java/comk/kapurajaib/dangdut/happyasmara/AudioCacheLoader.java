/*
 * Loads one saved cache map per intent on the IntentService worker thread and reports the outcome
 * by a local broadcast whose action ends in the result.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in FILENAME, registers it with AudioCacheService under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "comk.kapurajaib.dangdut.happyasmara.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "comk.kapurajaib.dangdut.happyasmara.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// registerCache runs only after read returns, so a missing or unreadable file
			// registers nothing.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it must be caught first to tell a
			// missing file from an unreadable one.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent resultIntent = new Intent("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast." + result);
		// A receiver's filter must also list the DEFAULT category to match.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
