/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric, with Host taking Android's
 * part. Each download request the service starts runs synchronously as FileDownloader against a
 * loopback HTTP server from Host.serve, and the service's local broadcasts are recorded. setUp
 * gives every test fresh process state and a service whose current cache is a.cache. It then
 * drains what that start-up launched and clears the recorded broadcasts, so each test checks only
 * its own.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PACKAGE = "com.galberex.djkencrungkaliasiskaftska86offline.donate.";
	private static final String EXTRA = AudioCacheSaver.EXTRA_PREFIX;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Larger than FileDownloader's 65536-byte buffer, so a download takes at least four reads and
	 * sends several PROGRESS broadcasts.
	 */
	private final byte[] audio = new byte[200_000];
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// One nonzero byte lets the byte-for-byte comparison tell the download apart from a
		// zero-filled file.
		audio[7] = 42;
		broadcasts = Host.record(PACKAGE + "AudioCache.broadcast.DOWNLOADED",
				PACKAGE + "AudioCache.broadcast.ERROR", PACKAGE + "AudioCache.broadcast.DELETED",
				PACKAGE + "AudioCache.broadcast.SAVED", PACKAGE + "AudioCache.broadcast.LOADED");
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setCurrentCache("a.cache");
		Host.runStartedServices();
		broadcasts.clear();
	}

	private static Intent cacheAction(String action, String extra, String value) {
		return new Intent(PACKAGE + "AudioCache.action." + action).putExtra(EXTRA + extra, value);
	}

	/** Asks for the uri's download and returns the request the service gives FileDownloader. */
	private Intent requestDownload(String uri) {
		service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", uri), 0, 1);
		return shadowOf(app).getNextStartedService();
	}

	private String downloaded(String name) throws Exception {
		// The server answers every path alike, so the name only makes the uri distinct.
		String uri = Host.serve(audio, "audio/wav", null) + "/" + name;
		Host.run(requestDownload(uri));
		return uri;
	}

	@Test
	public void downloadFetchesTheTrackIntoTheCacheThenAutoplaysAndSaves() throws Exception {
		// The charset parameter checks that the download still succeeds when the content type
		// carries parameters after ';'.
		String uri = Host.serve(audio, "audio/wav; charset=binary", null) + "/track.wav";
		PendingIntent autoplay = PendingIntent.getService(app, 0,
				new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(cacheAction("DOWNLOAD", "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
		Intent request = shadowOf(app).getNextStartedService();
		// The item is QUEUED as soon as the request is handed out, before any byte is read.
		assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
		List<Intent> progress = Host.record(PACKAGE + "FileDownloader.broadcast.PROGRESS");
		List<Integer> shown = new ArrayList<>();
		IntentFilter progressFilter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Samples the download notification's progress each time a PROGRESS broadcast arrives, so
		// the last sample can be compared with the byte count.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
						.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, progressFilter);
		// Runs FileDownloader's onHandleIntent on this thread, then idles the main looper so the
		// broadcasts are delivered.
		Host.run(request);

		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.isItemCached(uri));
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		// The temp file is gone because it was renamed into place.
		assertFalse(new File(service.getItemTempPath(uri)).exists());
		Intent last = progress.get(progress.size() - 1);
		// The server sends Content-Length, so TOTAL_BYTES is known and ends equal to
		// PROGRESS_BYTES: 200000 of 200000.
		assertEquals(audio.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(audio.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(audio.length, (int) shown.get(shown.size() - 1));
		assertEquals(List.of("DOWNLOADED"), Host.names(broadcasts));
		// AUTOPLAY made the service start AudioService once the download finished.
		assertEquals(AudioService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Letting the remaining started work finish means a fresh read of a.cache from disk sees
		// the item.
		Host.runStartedServices();
		assertTrue(AudioCacheLoader.readCache(app, "a.cache").isItemCached(uri));

		// A second request for a cached uri returns true, and by then the service has left the
		// foreground.
		assertTrue(service.downloadItem(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aRefusedTypeIsAnError() throws Exception {
		// FileDownloader refuses text/html before writing anything, and its exception message
		// reaches the service's ERROR broadcast under FILE.
		String uri = Host.serve("<html>".getBytes(), "text/html", null) + "/track.wav";
		Host.run(requestDownload(uri));

		assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
		assertFalse(service.isItemCached(uri));
		assertEquals("Refused text/html from " + uri, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void cancelStopsTheDownloadsRequestedBeforeIt() throws Exception {
		String uri = Host.serve(audio, "audio/wav", null) + "/track.wav";
		Intent request = requestDownload(uri);
		// cancelDownload starts a cancel intent for FileDownloader. The test hands it to
		// onStartCommand itself, so the cancel is recorded before the earlier request is handled.
		service.cancelDownload(uri);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The request was stamped before the cancel, so it ends as CANCELLED without connecting,
		// and no file appears.
		downloader.onHandleIntent(request);
		Host.idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getItemPath(uri)).exists());

		Host.runStartedServices();
		// The sleep moves the clock past the cancel time, because a request stamped in the same
		// millisecond would still count as cancelled.
		Thread.sleep(5);
		// The same downloader instance is used, so its recorded cancel is consulted and the newer
		// request gets through.
		downloader.onHandleIntent(requestDownload(uri));
		Host.idle();
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
	}

	@Test
	public void deleteRemovesTheCachedFileOrSaysWhyNot() throws Exception {
		String uri = downloaded("track.wav");
		File file = new File(service.getItemPath(uri));
		broadcasts.clear();
		service.onStartCommand(cacheAction("DELETE", "FROM_URI", uri), 0, 1);
		Host.await(() -> !broadcasts.isEmpty());
		assertEquals(List.of("DELETED"), Host.names(broadcasts));
		assertFalse(file.exists());
		assertFalse(service.isItemCached(uri));

		String stuck = "http://localhost/stuck.wav";
		// A directory holding a file sits at the item's path, so deleting it fails and the service
		// has to report why.
		new File(service.getItemPath(stuck), "inside").mkdirs();
		// Marks the item cached without downloading it.
		service.setItemFlag(stuck, true);
		broadcasts.clear();
		service.onStartCommand(cacheAction("DELETE", "FROM_URI", stuck), 0, 1);
		Host.await(() -> !broadcasts.isEmpty());
		assertEquals("Unable to delete " + service.getItemPath(stuck),
				broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A failed delete leaves the item cached.
		assertTrue(service.isItemCached(stuck));
	}

	@Test
	public void aSavedCacheLoadsIntoTheNextService() throws Exception {
		String uri = downloaded("track.wav");
		Host.runStartedServices();
		// A failed item is saved too, as the next service's ERROR status for other.wav shows.
		service.setItemStatus("http://localhost/other.wav", CacheItem.Status.ERROR);
		broadcasts.clear();
		service.onStartCommand(cacheAction("SAVE_CACHE", "FILENAME", "a.cache"), 0, 1);
		Host.runStartedServices();
		assertEquals(List.of("SAVED"), Host.names(broadcasts));

		// With null registered for a.cache, the next service's cache has to come from the saved
		// file.
		AudioCacheService.registerCacheMap("a.cache", null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		// Set before a.cache loads. The QUEUED status surviving shows that loading merges into
		// existing items rather than replacing them.
		next.setItemStatus("http://localhost/early.wav", CacheItem.Status.QUEUED);
		next.setCurrentCache("a.cache");
		Host.runStartedServices();
		assertTrue(next.isItemCached(uri));
		assertEquals(CacheItem.Status.QUEUED, next.getItem("http://localhost/early.wav").status);
		assertEquals(CacheItem.Status.ERROR, next.getItem("http://localhost/other.wav").status);
	}

	@Test
	public void aMissingCacheFileIsAnErrorOrNotAskedForAgain() throws Exception {
		AudioCacheService.registerCacheMap("a.cache", null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		// b.cache was never written, so LOAD_CACHE reports ERROR.
		next.onStartCommand(cacheAction("LOAD_CACHE", "FILENAME", "b.cache"), 0, 1);
		Host.runStartedServices();
		assertEquals(List.of("ERROR"), Host.names(broadcasts));

		service.preloadCache("none.cache");
		Host.runStartedServices();
		// A second preload of the same missing file starts no service, so a failed file is not
		// asked for again.
		service.preloadCache("none.cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFlag("http://localhost/old.wav", true);
		// Writes a cache file holding one flagged item for preloadCache to find.
		AudioCacheSaver.writeCache(app, "old.cache", old);
		service.preloadCache("old.cache");
		Host.runStartedServices();
		assertTrue(service.isItemCached("http://localhost/old.wav"));
		assertEquals(List.of("LOADED"), Host.names(broadcasts));
		// The file's removal is polled for, since it completes later than the LOADED broadcast.
		Host.await(() -> !app.getFileStreamPath("old.cache").exists());

		// Once old.cache is merged and deleted, it is not preloaded again.
		service.preloadCache("old.cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenThere() throws Exception {
		String uri = Host.serve(audio, "audio/wav", null) + "/track.wav";
		Intent request = requestDownload(uri);
		// Switches caches after the request is made but before it runs.
		service.setCurrentCache("b.cache");
		Host.runStartedServices();
		broadcasts.clear();
		Host.run(request);
		Host.runStartedServices();

		assertEquals("DOWNLOADED", Host.names(broadcasts).get(0));
		// The item lands in a.cache, the cache that was current when it was requested, not in the
		// now current b.cache.
		assertFalse(service.isItemCached(uri));
		assertTrue(AudioCacheLoader.readCache(app, "a.cache").isItemCached(uri));
	}

	@Test
	public void theMapEvictsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
		List<String> evicted = new ArrayList<>();
		// Capacity 2. The eviction callback records each uri and whether its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (uri, filename, deleted) -> evicted.add(uri + " " + deleted));
		List<String> changes = new ArrayList<>();
		map.statusCallback = (uri, status) -> changes.add(uri + " " + status);
		for (String uri : new String[] {"http://h/a.wav", "http://h/b.wav"}) {
			File file = new File(map.getItemPath(uri));
			file.getParentFile().mkdirs();
			file.createNewFile();
			map.setFlag(uri, true);
		}
		// Touching a makes b the least recently used of the two.
		map.getItem("http://h/a.wav");
		// A third item exceeds the capacity and evicts b.
		map.setStatus("http://h/c.wav", CacheItem.Status.QUEUED);

		assertEquals(List.of("http://h/b.wav true"), evicted);
		assertFalse(new File(map.getItemPath("http://h/b.wav")).exists());
		assertTrue(map.hasItem("http://h/a.wav"));
		assertFalse(map.hasItem("http://h/b.wav"));
		// Only setStatus reported through statusCallback; the setFlag calls and the eviction did
		// not.
		assertEquals(List.of("http://h/c.wav QUEUED"), changes);
	}
}
