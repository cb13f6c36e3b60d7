package comk.kapurajaib.dangdut.happyasmara;

/**
 * What a bound client of the audio cache can hand in: a listener for the status of each item.
 */
public interface CacheManager {
	interface StatusListener {
		/**
		 * fromUri names the item whose status changed.
		 */
		void onStatusChanged(String fromUri, CacheItemState status);
	}

	void setStatusListener(StatusListener listener);
}
