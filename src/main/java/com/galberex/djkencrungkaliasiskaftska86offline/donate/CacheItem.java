package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * The cache's record of one uri: its status, whether its file is cached, the download progress
 * and the temporary file it is downloaded to.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * An unknown or new item reads as READY, not cached, progress 0, with an empty temp path.
	 */
	public Status status = Status.READY;
	public boolean cached;
	public int progress;
	public String tempPath = "";

	/**
	 * A new object each call, so callers never share it.
	 */
	public static CacheItem createEmpty() {
		return new CacheItem();
	}
}
