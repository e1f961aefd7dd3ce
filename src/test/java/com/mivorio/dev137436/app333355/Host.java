package com.mivorio.dev137436.app333355;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part that Robolectric leaves out: it creates the services the app starts,
 * hands them their intents, binds clients to the audio service, runs the services' worker threads
 * and gives every media source two seconds of sound.
 */
public final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Service, Integer> lastStartIds = new HashMap<>();
	private static Application app;
	private static int startId;

	private Host() { }

	/** Call before the app starts: the audio service exists and answers binds from then on. */
	public static void install() {
		app = RuntimeEnvironment.getApplication();
		services.clear();
		lastStartIds.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioService audio = get(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T get(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Delivers every start the app asked for, runs what that posts, until nothing is left. */
	public static void run() {
		ShadowApplication shadowApp = shadowOf(app);
		Intent last = null;
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowApp.getNextStartedService();
			Intent stopped = shadowApp.getNextStoppedService();
			if (intent == null && stopped == null) {
				idleWorkers();
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowApp.peekNextStartedService() == null) {
					return;
				}
				continue;
			}
			if (stopped != null) {
				destroy(services.get(classOf(stopped)));
			}
			// bindService records its intent as a start: a start then bind of one intent is one start.
			if (intent != null && intent != last) {
				Service service = get(classOf(intent));
				lastStartIds.put(service, ++startId);
				service.onStartCommand(intent, 0, startId);
				stopServicesStoppedBySelf();
			}
			last = intent;
			idleWorkers();
			stopServicesStoppedBySelf();
		}
	}

	private static Class<? extends Service> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void idleWorkers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	private static void stopServicesStoppedBySelf() {
		for (Iterator<Service> it = services.values().iterator(); it.hasNext(); ) {
			Service service = it.next();
			Integer id = lastStartIds.get(service);
			int stopId = shadowOf(service).getStopSelfId();
			// stopSelf() stops at once; stopSelf(id) only once no later start came in.
			if (shadowOf(service).isStoppedBySelf() && (stopId <= 0 || (id != null && stopId >= id))) {
				it.remove();
				service.onDestroy();
			}
		}
	}

	private static void destroy(Service service) {
		if (service != null) {
			services.values().remove(service);
			service.onDestroy();
		}
	}
}
