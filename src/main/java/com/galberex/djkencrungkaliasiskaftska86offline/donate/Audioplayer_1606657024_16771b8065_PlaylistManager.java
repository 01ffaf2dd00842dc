/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist, each request handled on the worker thread one
 * Intent at a time. Each step's progress goes through setStatus, which keeps the status in a
 * volatile field and in shared preferences, so the static helpers such as readStatus and isLoading
 * can query it from other components. Results go out as LocalBroadcastManager broadcasts. The
 * playlist that loads and expands produce is held in the static currentPlaylist, which expand and
 * save later read. Cancel requests are acted on in onStartCommand, on the main thread, so they can
 * flag a task that is already running.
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

public class Audioplayer_1606657024_16771b8065_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606657024_16771b8065.PlaylistManager.";

    //extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.";

    /**
     * Sent when load returns null without any cancellation, carrying the status that load left
     * (for example STALE or NOT_FOUND) and the file name.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Static, so it outlives any one service instance and is visible to the static accessors;
     * expand uses it as its base, and a later expand or load replaces it.
     */
    private static Playlist currentPlaylist;

    //their state (could be an AtomicReference instead)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //the task doing the work
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Set only while handling an expand; the load branch and the cancel and destroy paths check
     * whether it has been cancelled.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    //we need to be able to deliver messages back to the main thread
    private LocalBroadcastManager broadcaster;

    /**
     * The class name becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1606657024_16771b8065_PlaylistManager(){
        super(Audioplayer_1606657024_16771b8065_PlaylistManager.class.getSimpleName());
    }

    //SHARED PREFERENCES

    /**
     * Gets the status stored in the shared preferences.
     * @param ctx the Context
     * @return the current value if found, UNKNOWN otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when the preferences or the STATUS key are absent; a stored name
        // that matches no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    //Intent extras
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent that starts this service to perform action Load. If the service is already
     * performing a task this action will be queued.
     *
     * @param ctx the application Context
     * @param filename location of the file to load
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1606657024_16771b8065_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in load, because that check needs maxAge >
        // 0; only an Intent without this extra gets the one-day default.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1606657024_16771b8065_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the file through a PlaylistLoader, then either records why there is no playlist
     * (ERROR_LOADING, STALE, NOT_FOUND) and returns null, or builds the playlist, marks it FRESH
     * and hands it to AudioService.
     */
    private Playlist load(String filename, long maxAge) {
        Playlist result = null;
        try {
            loadTask = new Playlist.PlaylistLoader();

            if (loadTask != null) {
                // The clock is read before the file is read, and the loader's timestamp is
                // compared against that moment.
                long currentTime = System.currentTimeMillis();

                loadTask.read(this, filename);

                //stop if the task was cancelled or failed
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // do we need a more recent file?
                long diff = currentTime - loadTask.timestamp;
                // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old gives
                // diff 90,000,000 > maxAge, so the status is STALE and null is returned. A
                // timestamp in the future gives a negative diff, which is also stale.
                if (maxAge > 0L && (diff < 0 || diff > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    //we got a fresh copy:
                    result = loadTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // gets the playlist even when the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                }
            }
        } catch (FileNotFoundException fEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }


        return result;
    }

    /**
     * Takes the status from the field rather than a parameter, so every caller sets the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(newIntent);
    }

    private void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * readStatus and saveStatus must use this same file name, or the static helpers would never
     * see the service's status.
     */
    private static final String PREFS_NAME = "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606657024_16771b8065.PlaylistManager";

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();

            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously, so by the time setStatus returns, readStatus on
                // another thread sees the new value.
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //Other actions
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    //Other actions Intent extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The field is updated before the preferences, and broadcastError reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Dispatches on the action. Each branch sets a working status first and ends with a status
     * plus a broadcast, except save, which leaves broadcasting to save().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set even when the file name turns out empty, so that path goes
                // LOADING, then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = load(filename, maxAge);

                    // These flags are checked after load returns and take priority, so a playlist
                    // loaded just before a cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null &&
                            expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(newIntent);
                    } else {
                        //post the loaded playlist back to the main thread..
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static is updated before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a concurrent setCurrentPlaylist cannot swap the base in the
                // middle of the expand.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;

                    String basePlaylistId = basePlaylist.id;
                    //get the resources from the Intent
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a non-empty name; a null name passes this test,
                    // and save() then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked once before any work, and the method returns
                    // early with no expand task created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (expandTask != null) {
                                //explode the resources
                                String[] fileList = resources.getStringArray(files);
                                String[] titleList = resources.getStringArray(titles);
                                String[] descriptionList = resources.getStringArray(descriptions);
                                String[] trackTypeList = resources.getStringArray(trackTypes);
                                expandTask.description = basePlaylist.description;
                                expandTask.linkUrl = basePlaylist.linkUrl;
                                expandTask.imageUrl = basePlaylist.imageUrl;
                                expandTask.feedUrl = basePlaylist.feedUrl;
                                expandedPlaylist = expandTask.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }

                    // Catches a cancel issued through expandTask.cancel() while the tracks were
                    // being added.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        //post the expanded playlist to the activity:
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(newIntent);
                        }

                        // Saving runs after the expanded broadcast, and its SAVING and then SAVED
                        // or ERROR_SAVING status replaces EXPANDED.
                        if (save) {
                            save(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // This local shadows the static field of the same name.
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist by wrapping it in a PlaylistLoader stored in loadTask. It ends with
     * SAVED and a saved broadcast, or ERROR_SAVING and an error broadcast.
     */
    private void save(Playlist playlist, String filename) {
        boolean error = false;

        // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING without
        // touching the file system.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask != null) {
                try {
                    loadTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @return true if status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads preferences rather than the service field, so any component can call it without a
        // service instance.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        // Returns true for SAVING or EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast path can rely on broadcaster
        // being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    // The loader is cancelled by setting its cancelReason and the expander by
                    // calling cancel(); both later report isCancelled to onHandleIntent.
                    loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues the Intent for onHandleIntent, cancel Intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader holds a write, so it is left alone to let the save finish.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask
                .isRunning())) {
            loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }

        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }
}
