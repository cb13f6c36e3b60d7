package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: each service the app starts is run, by the instance
 * given for its class or a new one, and the main looper is idled while worker threads finish.
 */
final class ServiceHost {
	/**
	 * These instances get intents through onStartCommand directly, with no onCreate, so they must
	 * already be created.
	 */
	private final List<Service> running = new ArrayList<>();
	/**
	 * One counter serves given and new instances alike, so start ids never repeat within a host.
	 */
	private int startId;

	/**
	 * LocalBroadcastManager keeps one instance in a static field, which outlives a test under
	 * Robolectric together with the receivers of that test's services: each test starts a new one.
	 */
	static void resetBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Adds each local broadcast that the filter matches, with the default category, to the list. */
	static void record(IntentFilter filter, List<Intent> broadcasts) {
		// An intent matches only if the filter holds all of its categories, so broadcasts with the
		// default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	ServiceHost(Service... services) {
		for (Service service : services) running.add(service);
	}

	/** Delivers the started services and idles the main looper until the condition holds. */
	void runUntil(BooleanSupplier condition) {
		// The limit is 20 s in all, so a stuck test fails instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			deliverStarted();
			// LocalBroadcastManager delivers on the main looper, so receivers run only when it is
			// idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				// This gives worker threads time to progress between rounds.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs each intent that was started since the last call, and returns them. */
	List<Intent> deliverStarted() {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			started.add(intent);
			start(intent);
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// The intent must be explicit, since its class comes from the component.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			for (Service service : running) {
				if (service.getClass() == type) {
					service.onStartCommand(intent, 0, ++startId);
					return;
				}
			}
			Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
