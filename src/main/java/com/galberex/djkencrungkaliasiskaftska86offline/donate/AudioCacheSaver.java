package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name, then
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.";
	private static final String BROADCAST_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.";
	/**
	 * The updater, as a subclass, posts under this same id.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** Set when the service is stopped before its work is done. */
	volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts a service started with startForegroundService in the foreground on "audio_cache". */
	static void startForeground(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}

	/** A result broadcast that echoes the request's extras. */
	static Intent reply(String action, Intent request) {
		Intent reply = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filters to get replies, as the activity's
		// do.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME among them, are copied into the reply, so a receiver can
		// tell which request it answers.
		return reply.putExtras(request);
	}

	static void writeCache(Context context, String filename, AudioCacheMap map)
			throws IOException, JSONException {
		// The JSON is built before the file is opened, so a JSONException leaves the old file
		// untouched.
		String json = map.toJson();
		// MODE_PRIVATE replaces the file's content rather than appending.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start, before the work is queued. A service started with
		// startForegroundService must enter the foreground promptly.
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The running onHandleIntent is not stopped; it sees the flag only at its next check.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		// A name with no registered map ends as ERROR.
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				writeCache(this, filename, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(BROADCAST_PREFIX + result, intent));
	}
}
