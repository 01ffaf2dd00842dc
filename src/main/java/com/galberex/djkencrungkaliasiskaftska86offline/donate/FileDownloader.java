/*
 * Runs the cache's HTTP downloads as an IntentService. Start intents queue on one worker thread,
 * where onHandleIntent streams FROM_URI into TO_PATH plus TEMP_SUFFIX and renames the result to
 * TO_PATH only when it is complete, so a partial file never sits at the final path. Cancels take a
 * separate route: onStartCommand records them in cancelTimes on the main thread, and the worker
 * checks isCancelled before connecting and after each chunk. Outcomes go out as local broadcasts
 * built by AudioCacheSaver.reply from the request.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH through a temporary file beside it, one request at a
 * time, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the
 * request's extras. action.CANCEL stops the downloads of its uri requested up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	/**
	 * Appended to TO_PATH for the file being written, so a.wav is downloaded as a.wav.tmp until it
	 * is renamed.
	 */
	static final String TEMP_SUFFIX = ".tmp";
	private static final String PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.";
	private static final String EXTRA_PREFIX = AudioCacheSaver.EXTRA_PREFIX;

	/** The TIMESTAMP of the last cancel of each uri. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** Runs on the main thread, so a cancel reaches the download running on the worker. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is recorded here because queued intents wait behind the running download.
		// cancelTimes is concurrent since this main-thread write is read by the worker. A cancel
		// without TIMESTAMP covers every request stamped up to now.
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is still queued as usual, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A request is cancelled when a cancel of the same uri carries a TIMESTAMP at or after its
		// own: a request at 1000 with a cancel at 1000 is cancelled, and one at 1001 is not.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void broadcast(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		// A request without TIMESTAMP reads 0, so any recorded cancel of its uri stops it.
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
		List<String> refusedTypes = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
		File temp = new File(toPath + TEMP_SUFFIX);
		if (isCancelled(uri, timestamp)) {
			broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.CANCELLED", intent));
			return;
		}
		broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code other than 200 becomes an IOException, which the catch below reports as
			// ERROR with this message.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + uri);
			}
			String type = connection.getContentType();
			// Parameters after ';' are dropped, so "audio/wav; charset=binary" is compared as
			// "audio/wav". A missing header compares as the empty string.
			String mimeType = type != null ? type.split(";")[0].trim() : "";
			if (refusedTypes != null && refusedTypes.contains(mimeType)) {
				throw new IOException("Refused " + mimeType + " from " + uri);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			temp.getParentFile().mkdirs();
			long done = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[65536];
				// read runs before the cancel check, so on a cancel the chunk just read is
				// dropped.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(uri, timestamp); ) {
					out.write(buffer, 0, n);
					done += n;
					broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.PROGRESS", intent)
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
				}
			}
			// Checked again because the loop ends the same way at end of stream and on a cancel.
			if (isCancelled(uri, timestamp)) {
				temp.delete();
				broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.CANCELLED", intent));
			} else if (temp.renameTo(new File(toPath))) {
				broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.DOWNLOADED", intent));
			} else {
				throw new IOException("Unable to move " + temp + " to " + toPath);
			}
		} catch (IOException e) {
			// Every IOException discards the partial temp file, including the HTTP, refused-type
			// and rename ones thrown above.
			temp.delete();
			broadcast(AudioCacheSaver.reply(PREFIX + "broadcast.ERROR", intent)
					.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
