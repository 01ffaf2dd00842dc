package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

	/**
	 * Starts a test as a new process would: no local receivers from an earlier test, no current
	 * playlist and no registered cache maps.
	 */
	static void newProcess() throws Exception {
		// LocalBroadcastManager keeps its instance, and with it every receiver, in a static field.
		// Clearing it drops the receivers of earlier tests.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The cache maps are held statically, so they outlive a test unless they are reset.
		java.lang.reflect.Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
		registry.setAccessible(true);
		registry.set(null, null);
		PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
	}

	static AudioCacheService bindCacheService() {
		Application app = RuntimeEnvironment.getApplication();
		boundCacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binds to AudioCacheService get this instance's binder instead of a new service.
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
				// Every other service gets a fresh instance for each intent.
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
		// The intent is passed as the system would pass it.
		Service service = Robolectric.buildService(type, intent).create().get();
		if (service instanceof IntentService) {
			// getDeclaredMethod searches only the class itself, so the service must override
			// onHandleIntent. The work runs on this thread.
			Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		// This delivers the broadcasts and posts that the service made.
		idle();
		return service;
	}

	@SuppressWarnings("unchecked")
	static <S extends Service> S lastStarted(Class<S> type) {
		return (S) lastStarted.get(type);
	}

	/**
	 * A loopback HTTP server answering every path with the body and content type; GET and HEAD
	 * alike, HEAD without the body. A null body answers 404. Returns its base URL.
	 */
	static String serve(byte[] body, String contentType, String setCookie) throws IOException {
		// Port 0 picks a free port, and each call starts its own server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			if (setCookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", setCookie);
			}
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// -1 sends no body. Otherwise Content-Length is the body's length, so downloads know
			// their total.
			exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head && body != null) {
					out.write(body);
				}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Records the local broadcasts of the given actions. */
	static List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it. Broadcasts
		// without a category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						received.add(intent);
					}
				}, filter);
		return received;
	}

	/** The last part of each action, such as PLAYLIST_LOADED. */
	static List<String> names(List<Intent> intents) {
		List<String> names = new ArrayList<>();
		for (Intent intent : intents) {
			// An action without a dot is returned whole.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work done on other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// This gives up after 1000 tries of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
