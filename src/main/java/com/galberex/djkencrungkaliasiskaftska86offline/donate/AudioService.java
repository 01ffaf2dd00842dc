package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays one track of its playlist at a time with a MediaPlayer, from
 * the file that action.PLAY names.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	static final String ACTION_PLAY = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioService.action.PLAY";
	private static final String EXTRA_INDEX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioService.extra.INDEX";
	private static final String EXTRA_PATH = "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioService.extra.PATH";

	/** The playlist tracks are played from; null follows PlaylistManager's current playlist. */
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		// Static, so it can be set before the service exists.
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/** Plays track index of the playlist from the file at path. */
	static Intent createPlayIntent(Context context, int index, String path) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_INDEX, index);
		intent.putExtra(EXTRA_PATH, path);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// A missing index reads as -1, which play ignores.
			play(intent.getIntExtra(EXTRA_INDEX, -1), intent.getStringExtra(EXTRA_PATH));
		}
		// Not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	/** A track that is no longer in the playlist is not played. */
	private void play(int index, String path) {
		Playlist tracks = playlist != null ? playlist : PlaylistManager.getCurrentPlaylist();
		// The index is only checked against the playlist. The file played is path.
		if (tracks == null || index < 0 || index >= tracks.tracks.size()) {
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
		} else {
			// reset returns the player to idle, so a new data source can be set.
			player.reset();
		}
		try {
			player.setDataSource(path);
			// The player starts in onPrepared, so preparing does not block the main thread.
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
