/*
 * Keeps an in-memory map of cached audio items, keyed by source URI, for whichever cache file is
 * selected in currentFile, and drives separate downloader, loader, saver and updater services. It
 * hears back from them through LocalBroadcastManager receivers and republishes the outcomes as its
 * own AudioCache broadcasts. Each startDownload raises a foreground notification and bumps
 * activeDownloads; finishDownload lowers that count when a download ends or fails, and at zero it
 * saves unsaved changes and leaves the foreground. Maps are shared by file name through the static
 * cacheMaps registry, so a switch, load, merge or save hands maps around by name. The change and
 * save timestamps decide whether a save is needed, and onCreate registers the receivers that
 * onDestroy unregisters before flushing.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the CacheManager that bound clients reach through LocalBinder; most public methods act
 * on the map held in cache and do nothing, or return an empty value, once cache is null.
 */
public class AudioCacheService extends Service implements CacheManager {
	/**
	 * Turns FileDownloader broadcasts into cache state, notifications and pending-download
	 * bookkeeping.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String autocacheFilename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUDIO_CACHE_FILENAME");
			// isCurrent is true only when the download was started for the selected cache file;
			// otherwise an event is applied here only if its URI is already stored in the current
			// map.
			boolean isCurrent = autocacheFilename != null && autocacheFilename.equals(currentFile);
			if ("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isStored(fromUri))) {
					String toPath = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH");

					// setStatus goes through cacheStatusListener, which marks the cache changed
					// and sends a STATUS_CHANGE broadcast.
					cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

					// Tracking the URI lets the matching DOWNLOADED, CANCELLED or ERROR event
					// decrement activeDownloads exactly once.
					trackDownload(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean decrementDownloads = false;
					if (isCurrent || cache.isStored(fromUri)) {
						String toPath = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH");

						// Both the flag and the status are set, so isCached-style checks and
						// status listeners agree.
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItemState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY", false);
						if (autoplay) {
							// A CanceledException from the autoplay PendingIntent is swallowed, so
							// the download is still recorded as finished.
							PendingIntent autoplayIntent = intent.getParcelableExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// This must be computed before removePending, because isPending is false
						// for the URI after it is removed.
						decrementDownloads = isCurrent || isPending(fromUri);

						removePending(fromUri);

						broadcastDownloaded(fromUri, toPath);

						if (decrementDownloads) {
							finishDownload();
						}
					}

					// A download for another cache file is handed to the updater, even when the
					// URI is also stored here, so that file records it too.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH");

						startSetDownloaded(autocacheFilename, fromUri, toPath, intent);
					}
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isStored(fromUri))) {
					// Missing extras give 0; setProgress takes ints, so both byte counts are
					// narrowed with a cast.
					long progressBytes = intent.getLongExtra("comk.kapurajaib.dangdut.happyasmara.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("comk.kapurajaib.dangdut.happyasmara.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH");
					// fileNameOf keeps the last path segment, e.g. "/cache/song.mp3" becomes
					// "song.mp3".
					String fileName = toPath != null ? fileNameOf(toPath) : "";

					Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					// Uses the same id as startForeground, so each progress update replaces the
					// foreground notification rather than adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isStored(fromUri))) {
					cache.setStatus(fromUri, CacheItemState.CANCELLED);
					// Only a download this service is counting lowers activeDownloads, which keeps
					// the counter from dropping twice for one URI.
					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);

						finishDownload();
					}
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.isStored(fromUri))) {
					cache.setStatus(fromUri, CacheItemState.ERROR);
					String errorMessage = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.ERROR_MESSAGE");
					// A non-empty message is forwarded in the FILE extra of the ERROR broadcast;
					// otherwise broadcastError sends FILE as an empty string.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					if (isCurrent || isPending(fromUri)) {
						removePending(fromUri);

						finishDownload();
					}
				}
			}
		}
	}
	/**
	 * Reacts only to results for savingFile, ignoring older or foreign saves, then clears
	 * savingFile and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;

				// markSaved moves lastSaveTime past lastChangeTime, so hasUnsavedChanges stays
				// false until the next status change.
				markSaved();
				broadcastSaved(filename);

				savingFile = "";

				// A load queued behind a save starts only after the save ends, whatever its
				// outcome.
				if (queuedFile != null && queuedFile.length() > 0) {
					startLoading(queuedFile);
					queuedFile = "";
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;

				broadcastCancelled(filename);

				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoading(queuedFile);
					queuedFile = "";
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile))
					return;

				broadcastError();

				savingFile = "";

				if (queuedFile != null && queuedFile.length() > 0) {
					startLoading(queuedFile);
					queuedFile = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheLoader results for both plain loads (startLoading) and merge requests
	 * (mergeCache).
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.MERGE_AND_DELETE", false);
				// Merge results are handled before the currentFile check because mergeCache never
				// sends a request for the current file.
				if (merge) {
					if (mergeAndDelete(filename)) {
						markChanged();

						broadcastLoaded(filename);
					}
					return;
				}

				// A load that finishes after the user switched to another file is dropped here.
				if (filename == null || filename.length() <= 0 || !filename.equals(currentFile))
					return;

				// With merge true, selectCache moves the current map's entries into the map found
				// under filename and makes it current.
				selectCache(filename, true);

				if (filename.equals(queuedFile))
					queuedFile = "";

				markChanged();

				broadcastLoaded(filename);

				// Clearing loadingFile lets startLoading request the same file again later.
				loadingFile = "";
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFile))
					return;

				broadcastCancelled(filename);

				loadingFile = "";
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.MERGE_AND_DELETE", false);
				if (merge) {
					// Records the missing file in preferences so later mergeCache calls skip it.
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFile))
					return;

				broadcastError();

				loadingFile = "";
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.MERGE_AND_DELETE", false);
				// Errors from merge requests are dropped without a broadcast.
				if (!merge && filename != null && filename.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater results for downloads that startSetDownloaded passed to another
	 * cache file; KEY carries the source URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.KEY");
				if (key != null && key.length() > 0) {

					String path = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// A download still counted here, because the DOWNLOADED handler did not remove
					// it, is finished now; either way clients get a DOWNLOADED broadcast.
					if (isPending(key)) {
						removePending(key);

						broadcastDownloaded(key, path);

						finishDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.KEY");
				// Cancellation and error only lower the counter when the key is still pending, so
				// a second report cannot decrement twice.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);

					finishDownload();
				}
			} else if ("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);

					finishDownload();
				}
			}
		}
	}

	public AudioCacheService() {
		super();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// LocalBinder hands in-process clients this instance directly.
		return new LocalBinder<>(this);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from API 26; the "audio_cache" id must match the one used in
		// getNotificationBuilder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null map (left by onDestroy) or the shared EMPTY map is replaced by a fresh one with
		// CACHE_SIZE items.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(CACHE_SIZE, cacheDeleteListener);
		}
		cache.statusListener = cacheStatusListener;

		// Each receiver is created and registered only while its field is null, so a repeated
		// onCreate does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.FileDownloader.broadcast.ERROR");
			// The DEFAULT category lets broadcasts that carry it still match this filter.
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Starting with an empty savingFile keeps a stale name from blocking startSaving.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no late broadcast runs against the state torn down
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cache is still set; startSaving also puts the map in the static cacheMaps
		// under currentFile, where it stays after cache is nulled.
		flushChanges();

		if (cache != null) {
			// The map may outlive this instance in cacheMaps, so its listeners are detached to
			// stop it calling into a destroyed service.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The START and SET_ITEM actions do nothing beyond starting the service.
		String action = intent.getAction();
		if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.START")) {
		} else if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
			// An empty or missing FILENAME falls back to currentFile.
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			boolean onlySaveIfChanged = intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
			// lastSaveTime.
			if (!onlySaveIfChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			startLoading(filename);
		} else if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.DOWNLOAD")) {
			startDownload(
				intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI"),
				intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.OVERWRITE", false),
				intent.getBooleanExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY", false),
				intent.getParcelableExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("comk.kapurajaib.dangdut.happyasmara.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI"));
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Item capacity given to every AudioCacheMap this class creates.
	 */
	private static final int CACHE_SIZE = 1024;

	/**
	 * @return Default cache size in number of items
	 */
	static int getDefaultCacheSize() { return CACHE_SIZE; }

	private static final String TAG = AudioCacheService.class.getSimpleName();

	/**
	 * Static registry of maps by file name, shared with code outside this instance; a
	 * ConcurrentHashMap rejects null keys and values, hence the guards in registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs whose completion should decrement activeDownloads; null whenever empty.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager broadcastManager;

	/**
	 * Incremented once per startDownload that gets past the pending check and decremented by
	 * finishDownload; the foreground notification stays while it is above zero.
	 */
	private int activeDownloads;
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);
	}

	private long lastChangeTime;
	/**
	 * Status changes set this; hasUnsavedChanges compares it with lastSaveTime.
	 */
	private void markChanged() { lastChangeTime = System.currentTimeMillis(); }

	// Hands a download finished for another cache file over to the updater, which records it in that file.
	private void startSetDownloaded(String autocacheFilename, String fromUri, String toPath, Intent intent) {
		// Does nothing unless the target file, URI and path are all non-empty.
		if (autocacheFilename == null || autocacheFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;

		Intent getIntent = new Intent("comk.kapurajaib.dangdut.happyasmara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first so
			// the three explicit extras below overwrite any same-named values.
			getIntent.putExtras(intent.getExtras());
		}
		getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUDIO_CACHE_FILENAME", autocacheFilename);
		getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.KEY", fromUri);
		getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.PATH", toPath);

		// On API 26 and later, startForegroundService requires the updater to call startForeground
		// soon after it starts.
		ContextCompat.startForegroundService(this, getIntent);
	}

	/**
	 * Registers a map under a file name, or removes the entry when cache is null; an empty name is
	 * ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) return;
		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for an empty name, before any registration, or for an unregistered name.
	 */
	public static AudioCacheMap getCache(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}
	/**
	 * Stores a "notfound_"+filename flag in the private preferences named TAG; mergeCache reads
	 * this flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences sharedPref = context.getSharedPreferences(
			TAG,
			Context.MODE_PRIVATE
		);
		if (sharedPref == null) return;
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * The saver intent carries only the file name, so the map is registered under that name first;
	 * a second request for the file already being saved is ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) return;

		Intent getIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
		savingFile = filename;

		ContextCompat.startForegroundService(this, getIntent);
	}
	/**
	 * Makes the map registered under filename current, or creates, registers and starts loading an
	 * empty one when none exists, then sets currentFile.
	 */
	private void selectCache(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			this.cache = new AudioCacheMap(CACHE_SIZE, cacheDeleteListener);
			this.cache.statusListener = cacheStatusListener;
			registerCache(filename, this.cache);

			startLoading(filename);
		} else {
			cache.deleteCallback = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;
			// With merge true and a different map current, the registered map absorbs the current
			// one through mergeFrom before replacing it.
			if (merge && this.cache != null && cache != this.cache) {
				cache.mergeFrom(this.cache);
			}
			this.cache = cache;
		}
		currentFile = filename;
	}
	// Takes over the loaded cache of another file, merged with the current one, and deletes that file.
	private boolean mergeAndDelete(String filename) {
		// Returns false for an empty name, the current file, or a name with no registered map.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) return false;
		AudioCacheMap cache = getCache(filename);
		if (cache == null) return false;

		cache.deleteCallback = cacheDeleteListener;
		cache.statusListener = cacheStatusListener;
		if (cache != this.cache && this.cache != null) {
			cache.mergeFrom(this.cache);
		}
		this.cache = cache;

		// Re-registers under currentFile so the merged map replaces the current file's old entry
		// in cacheMaps.
		registerCache(currentFile, this.cache);

		// The merged file lives in the app's private files directory and is deleted
		// asynchronously; the delete result is ignored.
		File file = getFileStreamPath(filename);
		final String path = file.getAbsolutePath();

		if (file.exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
				}
			});
			task.execute(path);
		}

		// Marking the file as not found stops mergeCache from asking the loader for it again.
		markNotFound(AudioCacheService.this, filename);

		// The merged name is removed from the registry, so getCache returns null for it
		// afterwards.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			cacheMaps.remove(filename);
		}

		return true;
	}

	/**
	 * Name of the cache file whose map is in cache; empty until one is selected.
	 */
	private String currentFile = "";
	/**
	 * File to load once the running save ends, checked by the saver receiver.
	 */
	private String queuedFile = "";
	/**
	 * loadingFile and savingFile hold the file in progress so repeat requests are ignored; an
	 * empty string means idle.
	 */
	private String loadingFile;
	private String savingFile;

	private void flushChanges() {
		// Saves the current map only when a status change came after the last completed save.
		if (!hasUnsavedChanges()) return;
		startSaving(currentFile, cache);
	}

	private long lastSaveTime;
	private void markSaved() { lastSaveTime = System.currentTimeMillis(); }
	/**
	 * For example, a change at 1000 ms and a save at 900 ms gives true; a save in the same
	 * millisecond as the change gives false.
	 */
	private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }


	/**
	 * Reports an AudioCacheMap's deletion outcome as a DELETED broadcast or an ERROR broadcast
	 * with a message.
	 */
	private AudioCacheMap.DeleteCallback cacheDeleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Default map used before any file is selected.
	 */
	private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, cacheDeleteListener);
	/**
	 * Every status change marks the cache as changed, broadcasts STATUS_CHANGE and forwards the
	 * change to the bound client's listener.
	 */
	private CacheManager.StatusListener cacheStatusListener = new CacheManager.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItemState status) {
			markChanged();
			broadcastStatusChange(fromUri, status);

			if (clientListener != null) {
				clientListener.onStatusChanged(fromUri, status);
			}
		}
	};

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused; content text set for one notification remains on the builder
		// until it is set again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void trackDownload(String fromUri) {
		if (pendingDownloads == null) {
			// Created lazily and reset to null when emptied by removePending.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	private void removePending(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				// Dropping the empty set leaves pendingDownloads null, which isPending treats as
				// "nothing pending".
				pendingDownloads = null;
			}
		}
	}
	private void finishDownload() {
		--activeDownloads;
		// The count is clamped at zero so extra calls cannot push it negative; at zero, pending
		// changes are saved and the notification is removed with stopForeground(true).
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			flushChanges();

			stopForeground(true);
		}
	}

	private static String fileNameOf(String path) {
		String name;

		if (path == null) {
			return "";
		}

		// Falls back to a backslash only if there is no forward slash, e.g. "a\\b.mp3" becomes
		// "b.mp3"; with no separator the whole path is returned.
		int slashAt = path.lastIndexOf('/');
		if (slashAt < 0) {
			slashAt = path.lastIndexOf('\\');
		}
		if (slashAt >= 0) {
			name = path.substring(slashAt + 1);
		} else {
			name = path;
		}

		return name;
	}

	/**
	 * Listener set by the bound client; may be null.
	 */
	private CacheManager.StatusListener clientListener;
	@Override
	public void setStatusListener(CacheManager.StatusListener listener) {
		clientListener = listener;
	}
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private void saveCache(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * Ignores an empty name or a file already loading; loadingFile is set before the service
	 * starts, so a second call during the load returns early.
	 */
	final void startLoading(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);

		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}
	/**
	 * These setters delegate to the current map and are skipped after onDestroy has nulled cache.
	 */
	public final void setItemProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	public final void setItemStatusAt(String fromUri, int progress, CacheItemState status) {
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}
	public final void setItemStatus(String fromUri, CacheItemState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	public final void setItemDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}
	/**
	 * Returns true when the URI is already pending, already cached on disk, or queued with the
	 * downloader; otherwise it returns false after undoing the foreground increment.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		// The foreground count rises before any checks, so each exit below either calls
		// finishDownload or leaves a tracked download that will call it later.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// If the map says cached but the file is gone, the code falls through and downloads
			// again.
			if (!overwrite && cache.isCached(fromUri)) {
				String decodedPath = cache.getPath(fromUri);
				File file = new File(decodedPath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, decodedPath);
					finishDownload();

					return true;
				}
			}
			if (NetworkChecker.isAvailable(this)) {
				cache.setStatus(fromUri, CacheItemState.QUEUED);

				File cacheDirectory = new File(cache.getDirectory());
				cacheDirectory.mkdirs();

				// The target path is stored in the map before the downloader starts, so the
				// DOWNLOADED event finds a path for the item.
				String temporaryPath = cache.createPath(fromUri);
				cache.setPath(fromUri, temporaryPath);

				Intent getIntent = new Intent(this, FileDownloader.class);
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH", cache.getPath(fromUri));
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.ACCEPT_HEADER", "audio/*");
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY", autoplay);
				// The file name lets the downloader's broadcasts be matched to this cache file
				// (isCurrent) or routed to the updater.
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUDIO_CACHE_FILENAME", currentFile);
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				getIntent.putStringArrayListExtra("comk.kapurajaib.dangdut.happyasmara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(getIntent);

				// A repeated call for this URI now returns at the pending check without a second
				// foreground increment.
				trackDownload(fromUri);

				return true;
			}
		}
		finishDownload();

		return false;
	}

	public final String getCacheDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	/**
	 * If cache is null, selectCache runs without merging.
	 */
	public final void switchToFile(String file) {
		if (file.length() <= 0) return;
		if (cache != null) {
			if (file.equals(currentFile)) {
				return;
			}

			// Switching from "a" to "b" registers and saves "a", then selects "b" without merging;
			// when no file was selected, the unnamed map's entries are merged into "b".
			if (currentFile != null && currentFile.length() > 0) {
				registerCache(currentFile, cache);
				saveCache(currentFile);
			} else {
				selectCache(file, true);
				return;
			}
		}

		selectCache(file, false);
	}

	/**
	 * Asks the loader to read another cache file for merging; names flagged as not found and the
	 * current file are skipped, and the result is applied by mergeAndDelete.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences sharedPref = getSharedPreferences(
					TAG,
					Context.MODE_PRIVATE
			);
			if (sharedPref != null) {
				notFound = sharedPref.getBoolean("notfound_" + filename, false);
			}
			if (notFound || filename.equals(currentFile)) return;
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
			intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}
	public final boolean downloadFile(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItemState status = cache.getStatus(fromUri);
			// A cancel is sent only for QUEUED or DOWNLOADING items; the downloader's CANCELLED
			// broadcast then updates the status and the counter.
			if (status == CacheItemState.QUEUED || status == CacheItemState.DOWNLOADING) {
				Intent getIntent = new Intent("comk.kapurajaib.dangdut.happyasmara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TIMESTAMP", System.currentTimeMillis());
				getIntent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(getIntent);
			}
		}
	}
	public final boolean deleteCachedFile(final String fromUri) {
		// Returns false without deleting when there is no map, the URI is empty, or NetworkChecker
		// reports no network.
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable(this)) {
			return false;
		}
		// Returns true for a cached item even when its path is empty; the delete result arrives
		// later through the callback broadcasts.
		if (cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							if (success) {
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItemState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// With the file already gone, the item is reset at once with no DELETED
					// broadcast.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItemState.READY);
				}
			}
			return true;
		}
		return false;
	}
	public final CacheItem getCacheItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}
		// When no map exists, CacheItem.empty() is returned instead of null.
		return CacheItem.empty();
	}
	public final boolean isItemStored(String fromUri) {
		if (cache != null) {
			return cache.isStored(fromUri);
		}
		return false;
	}
	public final boolean isInCache(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}
		return false;
	}
	public final String getCachePath(String fromUri) {
		if (cache != null) {
			return cache.getPath(fromUri);
		}
		return "";
	}
	public final String getItemName(String fromUri) {
		if (cache != null) {
			return cache.getName(fromUri);
		}
		return "";
	}

	/**
	 * Each broadcast below is local to the process and carries CATEGORY_DEFAULT so it matches
	 * filters that list that category.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks a general error; broadcastErrorMessage uses the same action
		// but adds ERROR_MESSAGE and the URI.
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FROM_URI", fromUri);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastStatusChange(String fromUri, CacheItemState status) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, so receivers must parse it with the same
		// constant names.
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.STATUS", status.name());
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("comk.kapurajaib.dangdut.happyasmara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.ERROR_MESSAGE", message);
		intent.putExtra("comk.kapurajaib.dangdut.happyasmara.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

}
