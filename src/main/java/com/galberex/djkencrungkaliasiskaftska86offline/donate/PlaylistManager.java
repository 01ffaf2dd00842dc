/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each result as a local broadcast. Each status change goes both to a
 * volatile field and to shared preferences, so other components can poll it through getStatus and
 * the is... helpers even after the service stops. A static current playlist links the requests: a
 * successful load or expand replaces it, and expand and save read it. Cancel requests are acted on
 * in onStartCommand, which runs on the main thread, so they can flag a loader or expander that the
 * worker is still using.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * Intent extra keys, each qualified with the full class name so they cannot clash with other
	 * extras.
	 */
	private static final String EXTRA_FILENAME = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Serves both as the preferences file name and as the prefix of every action and broadcast
	 * name.
	 */
	private static final String PREFS_NAME = "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606656293_b842d3e246.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance and is shared with the classes that call
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent it is never cleared, so every later load or expand in this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Actions and broadcasts take the form prefix + "action.LOAD" or prefix + "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	public PlaylistManager() {
		super("PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Expands the current playlist with the tracks of four string arrays, saving the result to
	 * filename when saveAfterExpanding is set.
	 */
	static Intent createExpandIntent(Context context, String filename, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId,
			boolean saveAfterExpanding) {
		Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null,
				context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	/**
	 * Returns UNKNOWN until a status has been written. After that it returns the enum name that
	 * saveStatus last committed, whichever service instance wrote it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish its write. Any other running or pending loader
		// is only marked with a cancel reason, while the expander is cancelled directly.
		if (status != PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isRunning() || playlistStorage.isPending()) {
				playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request briefly
				// shows as loading before it shows as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes priority over the result. A playlist that loadPlaylist
				// already handed to AudioService is still reported as CANCELLED_LOADING.
				if (cancelled
						|| (playlistStorage != null && playlistStorage
								.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist carries the status that loadPlaylist left behind, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					broadcastNotLoaded(playlist, filename);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the shared playlist once, so a later change by another caller does not
				// affect this expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist newPlaylist = null;
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving even when the flag is set.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new expander starts from the current playlist's id and title. The
						// description, link, image and feed are copied just below.
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						if (playlistExpander != null) {
							String[] fileNames = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.linkUrl = playlist.linkUrl;
							playlistExpander.imageUrl = playlist
									.imageUrl;
							playlistExpander.feedUrl = playlist.feedUrl;
							// The four resource arrays are passed as parallel lists of file names,
							// titles, descriptions and track types.
							newPlaylist = playlistExpander.addTracks(fileNames,
									titles, descriptions, trackTypes).build();
						}
					}					
				}
				// A cancel that arrives while tracks are being added discards the result, even if
				// build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// AudioService hears about the expanded playlist before the broadcast, and the
				// broadcast replaces the current playlist. Saving comes last, so its SAVING and
				// SAVED or ERROR_SAVING statuses overwrite EXPANDED.
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastExpanded(newPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current at the moment. savePlaylist reports
				// ERROR_SAVING if there is none or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * This runs as each intent arrives, before it is queued. That lets a cancel reach a loader or
	 * expander that is busy on the worker thread. The cancel intent is still passed to super and
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each call makes a new loader and stores it in the field, so onDestroy and cancel requests
	 * can reach the loader in use.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		playlistStorage =
				new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStorage != null) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				playlistStorage.read(this, filename);
				if (playlistStorage.isCancelled()) {
					return null;
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// For example, with timeBeforeLoad 90,000 and a stored timestamp of 30,000,
					// the age is 60,000. A maximum age of 86,400,000 accepts it, while a timestamp
					// later than the load time gives a negative age and STALE.
					long playlistAge = timeBeforeLoad
							- playlistStorage.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMillis <= 0
							|| (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						// Only a fresh playlist is converted and sent to AudioService. A stale one
						// leaves the method returning null.
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null playlist, null filename and empty filename all fail at once with ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is recorded before the loader is replaced, so onDestroy leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(
				playlist);
		if (playlistStorage == null) {
			return;
		}
		try {
			playlistStorage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, keeping the field and the stored preference equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * The current playlist is set before sending, so a receiver that calls getCurrentPlaylist gets
	 * this playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Receivers tell failures apart by the status name. The filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Carries the status, so receivers can tell a stale or missing file from a read error.
	 */
	private void broadcastNotLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like broadcastLoaded, this makes the expanded playlist current before receivers hear of it.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString(statusKey, status.name());
			prefsEditor.commit();
		}
	}

}
