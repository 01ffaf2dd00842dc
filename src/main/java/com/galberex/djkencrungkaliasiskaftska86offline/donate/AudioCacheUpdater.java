package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and cached in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one, saves that file and broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Runs in the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	private static final String BROADCAST_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.";

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.findCacheMap(filename);
			// With no registered map, the file is read. When there is no file, a fresh map of the
			// default size is made.
			if (map == null) {
				try {
					map = AudioCacheLoader.readCache(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// The flag is set before the status, so a status listener already sees the item
			// cached.
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// On cancel, a registered map keeps these changes in memory; only the write is
			// skipped.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				writeCache(this, filename, map);
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				reply(BROADCAST_PREFIX + result, intent));
	}
}
