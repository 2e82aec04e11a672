/*
 * Plays the host's part for services under Robolectric: binds kept service instances and runs the
 * services the app started (IntentServices one-shot, others in one kept instance per class).
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class ServiceHost {
	/**
	 * One controller per service class, created on first use and shared by bind, by the
	 * non-IntentService starts and by running.
	 */
	private static final Map<Class<?>, ServiceController<?>> kept = new HashMap<>();
	/**
	 * Holds the classes handed out by bind, so runStartedServices can tell a bind from a start.
	 */
	private static final Set<Class<?>> bound = new HashSet<>();
	/**
	 * Counts up over all non-IntentService starts; reset leaves it as it is.
	 */
	private static int startId;

	private ServiceHost() {
	}

	static <T extends Service> T bind(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		T service = controller(cls).get();
		bound.add(cls);
		// Registers the binder from onBind, so that a later bindService for this component
		// receives it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(null));
		return service;
	}

	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets pending main-thread work make its startService calls before the queue
		// is drained.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains until the queue is empty, including services started while earlier ones ran,
		// because each pass idles the looper and reads the queue again.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Only intents without an action are skipped, so a start with an action for a bound
			// class still runs.
			if (intent.getAction() == null && bound.contains(cls)) {
				// Robolectric lists a bindService among the started services; a bind is no start.
				continue;
			} else if (IntentService.class.isAssignableFrom(cls)) {
				// Each IntentService intent gets a fresh instance, unlike other services, which
				// reuse the kept controller.
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				controller(cls).withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T running(Class<T> cls) {
		ServiceController<T> controller = (ServiceController<T>) kept.get(cls);
		// Null when the class was never bound or started through this host.
		return controller != null ? controller.get() : null;
	}

	static void reset() {
		kept.clear();
		bound.clear();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> ServiceController<T> controller(Class<T> cls) {
		return (ServiceController<T>) kept.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create());
	}
}
