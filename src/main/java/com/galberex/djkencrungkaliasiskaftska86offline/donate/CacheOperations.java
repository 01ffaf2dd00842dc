/*
 * Calls a bound client makes on the cache service: choose the cache file, read an item, its flag
 * and path, queue a download.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.PendingIntent;

/**
 * What a bound component asks of the audio cache.
 */
public interface CacheOperations {
	/**
	 * Told the uri and its new status on each change.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	void setCurrentCache(String filename);

	CacheItem getItem(String uri);

	boolean isItemCached(String uri);

	String getItemPath(String uri);

	boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay,
			PendingIntent autoplayIntent);
}
