package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: binds AudioCacheService, and
 * runs each started service with its intent, an IntentService's work on the calling thread.
 */
final class Host {
	private static final Map<Class<?>, Service> lastStarted = new HashMap<>();
	private static AudioCacheService boundCacheService;

	private Host() {
	}

	static AudioCacheService bindCacheService() {
		Application app = RuntimeEnvironment.getApplication();
		boundCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), boundCacheService.onBind(null));
		return boundCacheService;
	}

	/**
	 * Runs the services started so far, and those they start, until none is left. The bound
	 * AudioCacheService takes the start intents that name it; its bind intent is passed over.
	 */
	static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
				Service service = run(intent);
				lastStarted.put(service.getClass(), service);
			} else if (intent.getAction() != null) {
				boundCacheService.onStartCommand(intent, 0, 1);
			}
		}
	}

	static Service run(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().get();
		if (service instanceof IntentService) {
			Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		idle();
		return service;
	}

	@SuppressWarnings("unchecked")
	static <S extends Service> S lastStarted(Class<S> type) {
		return (S) lastStarted.get(type);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
