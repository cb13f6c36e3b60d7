package comk.kapurajaib.dangdut.happyasmara;

import android.app.Service;
import android.os.Binder;

/**
 * Binder for clients in the same process: it hands out the service itself.
 */
public class LocalBinder<T extends Service> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the very instance the binder was built with.
	 */
	public T getService() {
		return service;
	}
}
