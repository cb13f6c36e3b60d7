/*
 * Tells whether the device's active network is connected, and treats a missing connectivity
 * service or no active network as offline.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * @return Whether the active network is connected.
	 */
	static boolean isAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
