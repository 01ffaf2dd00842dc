package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, at most maxItems of them: adding one more evicts the least recently
 * used, deleting its cached file. Its files live in the app's own external files folder for
 * audio. Guarded by itself, since the saver writes it out from a worker thread.
 */
public class AudioCacheMap {
	public interface EvictionListener {
		void onFileDeleted(String uri, String filename, boolean deleted);
	}

	/** Stands for "no cache"; never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile CacheOperations.StatusListener statusCallback;
	public volatile EvictionListener deleteCallback;
	private final int maxItems;
	/**
	 * Access order: get and put move an entry to the end, so the eldest is the least recently
	 * used. getItem, isItemCached and getStatus count as use; hasItem does not.
	 */
	private final LinkedHashMap<String, CacheItem> items =
			new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
					// With maxItems 0, every added item is dropped at once.
					if (size() <= maxItems) {
						return false;
					}
					// Only a cached item has a file to delete. The entry is removed either way.
					if (eldest.getValue().cached) {
						String path = getItemPath(eldest.getKey());
						boolean deleted = new File(path).delete();
						// The volatile listener is read once, so a concurrent change cannot null
						// it between the check and the call.
						EvictionListener listener = deleteCallback;
						if (listener != null) {
							listener.onFileDeleted(eldest.getKey(), path, deleted);
						}
					}
					return true;
				}
			};

	public AudioCacheMap(int maxItems, EvictionListener deleteCallback) {
		this.maxItems = maxItems;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Takes the other map's items that this one lacks, and those the other has cached while this
	 * one has not.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// The other map's CacheItem objects are put as they are, so both maps then share them.
		// Every put counts as use and may evict.
		for (Map.Entry<String, CacheItem> entry : other.entries()) {
			CacheItem mine = items.get(entry.getKey());
			if (mine == null || (entry.getValue().cached && !mine.cached)) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	private synchronized ArrayList<Map.Entry<String, CacheItem>> entries() {
		return new ArrayList<>(items.entrySet());
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isItemCached(String uri) {
		return getItem(uri).cached;
	}

	/** An empty item when the uri is not in the cache. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The empty item is not stored, so changing it leaves the map as it was.
		return item != null ? item : CacheItem.createEmpty();
	}

	/**
	 * Callers hold this map's lock, or own a map no other thread sees yet, as fromJson does.
	 */
	private CacheItem obtainItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Where the uri's file is cached, whether or not it is there yet. */
	public String getItemPath(String uri) {
		// Eight hex digits of the uri's hash go before the file name. For example, hash 255 gives
		// "000000ff_song.mp3". This keeps uris with the same file name apart unless their hashes
		// collide.
		return getCacheFolder() + File.separator + String.format("%08x_", uri.hashCode())
				+ AudioCacheService.fileNameFromPath(uri);
	}

	public synchronized String getItemTempPath(String uri) {
		return getItem(uri).tempPath;
	}

	public String createTempPath(String uri) {
		return getItemPath(uri) + FileDownloader.TEMP_SUFFIX;
	}

	public synchronized void setTempPath(String uri, String path) {
		obtainItem(uri).tempPath = path;
	}

	public synchronized CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		obtainItem(uri).status = status;
		// The listener runs while this map's lock is held.
		CacheOperations.StatusListener listener = statusCallback;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/** The flag says whether the uri's file is cached. */
	public synchronized void setFlag(String uri, boolean flag) {
		obtainItem(uri).cached = flag;
	}

	public synchronized void setProgress(String uri, int progress) {
		obtainItem(uri).progress = progress;
	}

	public synchronized void setStatusProgress(String uri, int progress, CacheItem.Status status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public String getCacheFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/files/"
				+ Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/** The items, least recently used first, as AudioCacheSaver writes them. */
	synchronized String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		// Iterating entrySet does not count as access, so writing keeps the order.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey())
					.put("status", item.status.name()).put("cached", item.cached)
					.put("progress", item.progress).put("tempPath", item.tempPath));
		}
		return new JSONObject().put("maxItems", maxItems).put("items", array).toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		// Listeners are not restored; the owner sets them after loading.
		AudioCacheMap map = new AudioCacheMap(json.getInt("maxItems"), null);
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			// Items are added in file order, so the recency order comes back. A file with more
			// than maxItems items evicts its oldest ones, deleting their cached files.
			CacheItem item = map.obtainItem(entry.getString("uri"));
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.cached = entry.getBoolean("cached");
			item.progress = entry.getInt("progress");
			item.tempPath = entry.getString("tempPath");
		}
		return map;
	}
}
