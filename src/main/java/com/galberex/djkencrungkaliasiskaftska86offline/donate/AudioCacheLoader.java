/*
 * Reads a cache file from the app's private storage as UTF-8 JSON into an AudioCacheMap on the
 * IntentService worker thread. On success the map is registered with AudioCacheService under its
 * file name. The outcome goes out as a local broadcast whose action ends in the result, carrying
 * the request's extras through AudioCacheSaver.reply.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's cache file FILENAME into an AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.";

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Throws FileNotFoundException when there is no such file. */
	static AudioCacheMap readCache(Context context, String filename)
			throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		// The buffer takes the file's whole length, and readFully fills exactly that many bytes or
		// throws.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		return AudioCacheMap.fromJson(new String(bytes, StandardCharsets.UTF_8));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME");
		String result = "ERROR";
		try {
			AudioCacheMap map = readCache(this, filename);
			// Checked only after the whole read, so a stopped load still reads the file but never
			// registers it.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				AudioCacheSaver.reply(BROADCAST_PREFIX + result, intent));
	}
}
