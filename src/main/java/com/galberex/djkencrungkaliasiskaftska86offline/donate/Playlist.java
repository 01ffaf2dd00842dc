/*
 * Holds a playlist as an immutable value, with two ways to produce one. PlaylistLoader round-trips
 * it through a UTF-8 JSON file in the app's private storage, and PlaylistExpander assembles it
 * from parallel string arrays. Both helpers expose started, running and cancel flags, volatile so
 * another thread can poll them or cancel while the work runs. A cancel stops between tracks and
 * still leaves a playlist of the tracks handled so far.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, four metadata fields and its tracks. It is read and written as a
 * JSON file in the app's private files by PlaylistLoader, and made from resource arrays by
 * PlaylistExpander.
 */
public class Playlist {
	public final String id;
	public final String title;
	public final String description;
	public final String linkUrl;
	public final String imageUrl;
	public final String feedUrl;
	public final List<AudioItem> tracks;

	Playlist(String id, String title, String description, String linkUrl, String imageUrl,
			String feedUrl, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.linkUrl = linkUrl;
		this.imageUrl = imageUrl;
		this.feedUrl = feedUrl;
		// The list is copied, then wrapped, so later additions to the caller's list, such as an
		// expander's, cannot change this playlist.
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Reads a playlist file (read, then toPlaylist) or writes one (write); cancelReason stops a
	 * read between two tracks.
	 */
	public static class PlaylistLoader {
		public enum CancelReason {
			CANCELLED
		}

		/**
		 * Set from another thread to stop read. Any non-null value counts as cancelled.
		 */
		public volatile CancelReason cancelReason;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * True until read or write is first called, even if that call then fails.
		 */
		public boolean isPending() {
			return !started;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist, and IOException when it
		 * cannot be read or parsed.
		 */
		public void read(Context context, String filename) throws IOException {
			// Both flags are set before the file is opened, so a missing file still leaves the
			// loader started, not running and failed.
			started = running = true;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				// Decoded as UTF-8 to match the bytes that write produces.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A missing timestamp, tracks, id or track file throws JSONException, which
				// becomes an IOException with failed set. Missing track titles, descriptions and
				// types read as empty strings.
				timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("tracks");
				List<AudioItem> tracks = new ArrayList<>();
				// Cancelling stops here between tracks. The playlist is still built below from the
				// tracks read so far, and failed stays false.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject track = array.getJSONObject(i);
					tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				// optString with a null fallback turns absent metadata back into null, while an
				// absent title reads as empty.
				playlist = new Playlist(json.getString("id"), json.optString("title"),
						json.optString("description", null), json.optString("linkUrl", null),
						json.optString("imageUrl", null), json.optString("feedUrl", null), tracks);
			} catch (IOException e) {
				failed = true;
				throw e;
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		/**
		 * Returns the playlist given to the constructor or built by the last read that got through
		 * parsing, else null.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String filename) throws IOException {
			started = running = true;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Stamped before serialising, so the field and the file carry the same time.
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				// Needs a playlist, either from the constructor or from an earlier read.
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.path).put("title", item.title)
							.put("description", item.description).put("type", item.type));
				}
				// org.json's put drops a key whose value is null. Null metadata is therefore
				// absent from the file and comes back as null from read, while a null title comes
				// back as an empty string.
				JSONObject json = new JSONObject().put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("linkUrl", playlist.linkUrl).put("imageUrl", playlist.imageUrl)
						.put("feedUrl", playlist.feedUrl).put("timestamp", timestamp)
						.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				running = false;
			}
		}
	}

	/**
	 * Builds a new playlist from an id, a title, the metadata fields and the tracks named by four
	 * parallel arrays.
	 */
	public static class PlaylistExpander {
		public String description;
		public String linkUrl;
		public String imageUrl;
		public String feedUrl;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Entry i of each array makes track i, so titles, descriptions and trackTypes need at
		 * least files.length entries. Each call appends, and cancel stops it before the next
		 * track.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			return this;
		}

		/**
		 * Set the public metadata fields first. The constructor's copy means later addTracks calls
		 * leave an earlier result unchanged.
		 */
		public Playlist build() {
			return new Playlist(id, title, description, linkUrl, imageUrl, feedUrl, tracks);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started;
		}
	}
}
