/*
 * Shows the playlist in a two-column grid whose cells read each track's status from the bound
 * cache service, and refreshes it on local broadcasts of playlist and cache events. onCreate
 * registers both receivers, binds AudioCacheService and asks PlaylistManager to load the saved
 * playlist. Track info is fetched on an AudioLoader thread, whose callbacks read the metadata
 * there and post a UI-thread task that swaps loading dialog 3 for info dialog 2 or a toast. The
 * info fields and infoMessage are shared state that those tasks fill before dialog 2 is built.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid, each with its cache status. A tap plays a
 * track, from the cache or once AudioCacheService has downloaded it; a long press shows its info
 * (dialog 2) after loading it (dialog 3).
 */
public class AudioplayerActivity extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";
	static final String CACHE_FILE = "audio.cache";
	private static final String AUDIO_CACHE_BROADCAST = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.";

	/**
	 * Sent with each info request and replaced only when AudioLoader reports a new or changed
	 * session.
	 */
	String cookies = "";
	/**
	 * These info fields are set on the UI thread by the info tasks just before buildInfoMessage
	 * reads them.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	/**
	 * Until set, onCreateDialog does not build dialog 2 and falls through to the superclass.
	 */
	boolean trackInfoLoaded;
	private String infoMessage = "";
	/**
	 * Set on the loader thread by readTrackDetails, then released and cleared on the UI thread
	 * once the info is shown.
	 */
	private MediaMetadataRetriever retriever;
	/**
	 * Backs the adapter; its contents are replaced whole when a playlist broadcast arrives.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Null before the service connects and after it disconnects; play and cell binding check for
	 * that.
	 */
	private CacheOperations cache;
	private LocalBroadcastManager broadcastManager;

	/** A saved playlist shows; with none, the base playlist is expanded from the resources. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched by suffix, since the actions are built from PlaylistManager's prefix;
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch.
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
						getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
				// When this expansion finishes, its PLAYLIST_EXPANDED broadcast reaches the else
				// branch and fills the grid.
				startService(PlaylistManager.createExpandIntent(AudioplayerActivity.this,
						PLAYLIST_FILE, R.array.track_files, R.array.track_titles,
						R.array.track_descriptions, R.array.track_types, true));
			} else {
				// Clearing first keeps a second broadcast from duplicating the tracks.
				tracks.clear();
				tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Any cache event rebinds every cell, so each cell reads its status again.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The unchecked cast requires the service's binder to be a ServiceBinder over
			// CacheOperations.
			cache = ((ServiceBinder<CacheOperations>) binder).getService();
			// The cache file is selected before the rebind, because until now cells showed an
			// empty status while cache was null.
			cache.setCurrentCache(CACHE_FILE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		RecyclerView trackGrid = findViewById(R.id.tracks);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackGrid.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			// Each action is the prefix, then "broadcast.", then the name, which is the form
			// playlistReceiver tests by suffix.
			playlistFilter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
		}
		// An intent matches only if the filter holds every one of its categories, and replies such
		// as AudioCacheSaver.reply add CATEGORY_DEFAULT.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) {
			cacheFilter.addAction(AUDIO_CACHE_BROADCAST + name);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// cache stays null until onServiceConnected runs; BIND_AUTO_CREATE creates the service if
		// needed.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// action.CANCEL goes out only while a load or expansion is still running.
		if (PlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL", null,
					this, PlaylistManager.class));
		}
		// These calls undo the registrations and the bind made in onCreate.
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** A cached track plays at once; another is downloaded first, and played when it is there. */
	final void play(int index) {
		// A tap is ignored until the service connects.
		if (cache == null) {
			return;
		}
		String uri = tracks.get(index).path;
		String path = cache.getItemPath(uri);
		Intent playIntent = AudioService.createPlayIntent(this, index, path);
		// Both the flag and the file must be there, so a flagged track whose file is gone is
		// queued for download again. The request code is the index, so each track has its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
		if (cache.isItemCached(uri) && new File(path).exists()) {
			startService(playIntent);
		} else {
			cache.enqueueDownload(uri, false, true, PendingIntent.getService(this, index,
					playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
	}

	final void showTrackInfo(AudioItem item) {
		// Dialog 3 stays up until a task on the UI thread removes it.
		showDialog(3);
		// The loader gets the cookies as they are now, and its callback may replace them before
		// the next request.
		new AudioLoader(item.path, cookies, new TrackInfoLoadCallback(this, item)).start();
	}

	/**
	 * Runs on AudioLoader's thread: reads the loaded track's details and hands them to the main
	 * thread, or says there that the track or its details could not be had.
	 */
	static void readTrackDetails(AudioplayerActivity activity, AudioItem item, TrackInfo track) {
		// A null track means the HEAD request threw or did not answer 200; only a toast follows.
		if (track == null) {
			activity.runOnUiThread(new TrackInfoErrorTask(activity));
			return;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Stored so that the UI-thread tasks can release it, including on the setDataSource
		// failure path.
		activity.retriever = retriever;
		try {
			retriever.setDataSource(track.url, track.headers);
		} catch (RuntimeException e) {
			activity.runOnUiThread(new ShowTrackInfoTask(activity, item));
			return;
		}
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// Details are null only when all three keys are missing. For example, artist "X" with no
		// album or genre gives details whose null album and genre buildInfoMessage later skips.
		TrackDetails details = artist == null && album == null && genre == null
				? null : new TrackDetails(artist, album, genre);
		TrackDetailsCallback callback = new ShowTrackDetailsCallback(activity, item);
		activity.runOnUiThread(() -> callback.onDetails(details));
	}

	/** Writes the info fields that have a value into the text of dialog 2. */
	static void buildInfoMessage(AudioplayerActivity activity) {
		// Labels pair with values by index: title, artist, album, genre, comment, path. The array
		// needs at least six entries.
		String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
		String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
				activity.infoGenre, activity.infoComment, activity.infoPath};
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Null and empty values are skipped, and newlines go only between lines. With just
			// title "A" and path "p", the message is two lines, labels[0] with "A" and labels[5]
			// with "p".
			if (values[i] != null && !values[i].isEmpty()) {
				message.append(message.length() > 0 ? "\n" : "").append(labels[i])
						.append(": ").append(values[i]);
			}
		}
		activity.infoMessage = message.toString();
	}

	/** Drops the info dialog of an earlier track, so that dialog 2 is made anew. */
	static void removeInfoDialog(AudioplayerActivity activity) {
		// The activity keeps a dialog once it is built, so without this, dialog 2 would keep
		// showing the earlier track's message.
		activity.removeDialog(2);
	}

	/** Releases the retriever that read the details. */
	static void releaseRetriever(AudioplayerActivity activity) {
		if (activity.retriever != null) {
			try {
				activity.retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the field makes a second call do nothing.
			activity.retriever = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2 && trackInfoLoaded) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(infoMessage).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.loading_track_info).create();
		}
		return super.onCreateDialog(id);
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			status = view.findViewById(R.id.track_status);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.status.setText(cache != null ? cache.getItem(item.path).status.name() : "");
			// The position is read at tap time, not captured at bind, so a moved cell acts on its
			// current track.
			holder.itemView.setOnClickListener(view -> play(holder.getAdapterPosition()));
			holder.itemView.setOnLongClickListener(view -> {
				showTrackInfo(tracks.get(holder.getAdapterPosition()));
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/**
	 * Called on the AudioLoader thread, which calls onResponse before onLoaded, so new cookies are
	 * stored before the details are read.
	 */
	static final class TrackInfoLoadCallback implements AudioLoader.LoadCallback {
		final AudioplayerActivity activity;
		final AudioItem item;

		TrackInfoLoadCallback(AudioplayerActivity activity, AudioItem audioItem)
		{
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void onLoaded(TrackInfo trackInfo)
		{
			AudioplayerActivity.readTrackDetails(activity, item, trackInfo);
		}

		@Override
		public final void onResponse(String cookies, int code)
		{
			// Only a new or changed session stores the cookies; other codes are ignored.
			if(code == AudioLoader.RESPONSE_NEW_SESSION || code == AudioLoader.RESPONSE_SESSION_CHANGED)
			{
				activity.cookies = cookies;
			}
		}
	}

	static final class ShowTrackDetailsCallback implements TrackDetailsCallback {
		final AudioplayerActivity activity;
		final AudioItem item;

		ShowTrackDetailsCallback(AudioplayerActivity activity, AudioItem audioItem)
		{
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void onDetails(TrackDetails trackDetails)
		{
			// Runs on the UI thread: both dialogs are removed before the fields are refilled, so
			// dialog 2 is built with the new message.
			activity.removeDialog(3);
			AudioplayerActivity.removeInfoDialog(activity);
			activity.infoTitle = item.title;
			// A null result leaves album, artist and genre empty while title and path still come from
			// the item.
			if(trackDetails != null)
			{
				activity.infoAlbum = trackDetails.album;
				activity.infoArtist = trackDetails.artist;
				activity.infoGenre = trackDetails.genre;
			} else
			{
				activity.infoAlbum = "";
				activity.infoArtist = "";
				activity.infoGenre = "";
			}
			// The comment line is always blank, so buildInfoMessage leaves it out.
			activity.infoComment = "";
			activity.infoPath = item.path;
			AudioplayerActivity.buildInfoMessage(activity);
			activity.trackInfoLoaded = true;
			AudioplayerActivity.releaseRetriever(activity);
			activity.showDialog(2);
		}
	}

	/**
	 * Shows the info dialog with only title and path, leaving album, artist, genre and comment empty.
	 */
	static final class ShowTrackInfoTask implements Runnable
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		ShowTrackInfoTask(AudioplayerActivity activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			AudioplayerActivity.removeInfoDialog(this.activity);
			AudioplayerActivity.releaseRetriever(this.activity);
			this.activity.infoTitle = this.item.title;
			this.activity.infoAlbum = "";
			this.activity.infoArtist = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.path;
			AudioplayerActivity.buildInfoMessage(this.activity);
			this.activity.trackInfoLoaded = true;
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoErrorTask implements Runnable
	{
		final AudioplayerActivity activity;

		TrackInfoErrorTask(AudioplayerActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Only the loading dialog is removed; the info fields and any earlier dialog 2 are
			// left as they were.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
