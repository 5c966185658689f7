/*
 * Makes the app's own services actually run when the context's service calls are made.
 * startService and bindService build the named service through Robolectric's ServiceController on
 * first use, which runs onCreate, and keep it in running under its class name. started records
 * which services were started and not yet stopped, and bound maps each connection to the service
 * it is bound to. stopService and unbindService destroy a service only once neither holds it. The
 * maps are static, so checkOwner empties them when the application changes, and each test starts
 * with no services running.
 */
package de.taldevan.marinenavigator;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's service manager: startService, bindService and stopService create, start, bind and
 * destroy the app's real services, as Android does (Robolectric itself only records the calls).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneServices extends ShadowContextImpl {

	private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Map<String, Boolean> started = new HashMap<>();
	private static final Map<ServiceConnection, String> bound = new HashMap<>();
	private static int startId;
	/** The application these services belong to: a new one (the next test) starts with none running. */
	private static android.app.Application owner;

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> type) {
		// The owner check comes first, so a controller left over from an earlier test's
		// application is never returned.
		checkOwner();
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	private static void checkOwner() {
		if (owner != org.robolectric.RuntimeEnvironment.getApplication()) {
			reset();
			owner = org.robolectric.RuntimeEnvironment.getApplication();
		}
	}

	private static ServiceController<? extends Service> controller(Intent intent) {
		checkOwner();
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				// create() runs onCreate once, and later start or bind calls reuse the stored
				// controller; an unknown class name fails as IllegalArgumentException.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(name, controller);
		}
		return controller;
	}

	private static void destroyIfUnused(String name) {
		// Either hold keeps the service alive: started, then bound, then stopService leaves it
		// running until unbindService drops the last connection.
		if (!Boolean.TRUE.equals(started.get(name)) && !bound.containsValue(name) && running.containsKey(name)) {
			running.remove(name).destroy();
		}
	}

	@Implementation
	protected ComponentName startService(Intent intent) {
		// startId counts every start across services, so the first call passes 1 and the second
		// passes 2.
		controller(intent).startCommand(0, ++startId);
		started.put(intent.getComponent().getClassName(), true);
		return intent.getComponent();
	}

	@Implementation
	protected boolean stopService(Intent intent) {
		String name = intent.getComponent().getClassName();
		// This tells whether the service was running before the call, even when a bound connection
		// keeps it alive afterwards.
		boolean wasRunning = running.containsKey(name);
		started.remove(name);
		destroyIfUnused(name);
		return wasRunning;
	}

	@Implementation
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		if (intent.getComponent() == null) {
			return false; // an outside app's service (e.g. the Play Store's): not installed here
		}
		// onBind runs on every bindService call, including a repeat from a connection that is
		// already bound.
		final IBinder binder = controller(intent).get().onBind(intent);
		bound.put(connection, intent.getComponent().getClassName());
		// The callback waits for the main looper to run, and the check inside skips it if
		// unbindService came first.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (bound.containsKey(connection)) {
					connection.onServiceConnected(intent.getComponent(), binder);
				}
			}
		});
		return true;
	}

	@Implementation
	protected void unbindService(ServiceConnection connection) {
		// A connection that was never bound returns null here and changes nothing.
		String name = bound.remove(connection);
		if (name != null) {
			destroyIfUnused(name);
		}
	}

	@Resetter
	public static void reset() {
		running.clear();
		started.clear();
		bound.clear();
	}
}
