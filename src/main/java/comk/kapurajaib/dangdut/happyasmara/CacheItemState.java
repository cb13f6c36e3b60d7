package comk.kapurajaib.dangdut.happyasmara;

/**
 * Where an item of the audio cache stands: idle, waiting for or running a download, or its outcome.
 */
public enum CacheItemState {
	/**
	 * Every new CacheItem starts in this state.
	 */
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR
}
