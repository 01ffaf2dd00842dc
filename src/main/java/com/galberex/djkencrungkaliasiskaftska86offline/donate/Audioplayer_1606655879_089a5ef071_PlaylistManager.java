/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome as a local broadcast. Callers start it with an action intent, and onHandleIntent
 * dispatches on that action. loadPlaylist and savePlaylist do the file work through a
 * PlaylistLoader, while the expand branch builds a larger playlist from string-array resources
 * with a PlaylistExpander. Each status change is stored both in a volatile field and in private
 * SharedPreferences, so other components can check progress through the static getStatus helpers.
 * The latest loaded or expanded playlist is kept in a static field, and cancel requests take
 * effect in onStartCommand instead of waiting in the queue.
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

public class Audioplayer_1606655879_089a5ef071_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Equal to 86,400,000 ms. It is the maximum age used by a load intent that carries no max-age
     * extra.
     */
    public static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Doubles as the SharedPreferences file name and as the stem of the action and broadcast
     * names. The extra names do not share this stem.
     */
    public static final String PREF_NAME =
            "com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606655879_089a5ef071.PlaylistManager";
    public static final String PREF_STATUS_KEY =
            "STATUS";

    /**
     * Static, so it outlives each service instance and is visible to the static accessors below.
     * It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast helper relies on
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. sendErrorBroadcast reads this field, so it must be updated before
     * any error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent, it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606655879_089a5ef071_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads. Leaving the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on failure, cancellation or staleness, and the reason is left in status for the
     * NOT_LOADED broadcast. The loader is kept in the field so that a cancel from the main thread
     * can reach it during the read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try
        {
            // The time is taken before the read, so the age measures the saved timestamp against
            // the moment loading began.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            long age = (now - loader.timestamp);
            // A negative age, meaning a timestamp in the future, also counts as stale. For
            // example, with a max age of 86,400,000 and a file stamped two days earlier, the age
            // is 172,800,000, which exceeds the max, so the status becomes STALE and null is
            // returned.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh, fully converted playlist reaches AudioService. The static field is
            // updated later, in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast,
     * and nothing is written. On success the status moves SAVING then SAVED, and a saved broadcast
     * names the file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Saving reuses the loader type, built from the playlist, so writing goes through the same
        // class as reading.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any context without a running service. The
     * stored string must be a PlaylistStatus constant name, because valueOf rejects anything else.
     * saveStatus only ever stores status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS_KEY))
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS_KEY, status.name()));
        return status;
    }

    // Prefix of this service's action and broadcast names
    public static String getActionPrefix()
    {
        // The result ends with a dot. For example, it matches the start of ACTION_LOAD and
        // BROADCAST_ERROR but not of EXTRA_FILENAME.
        return PREF_NAME + ".";
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading because the expand branch builds a new playlist.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end with a save when the
        // save-after-expanding extra is set.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance's broadcasts, and the preference serves the static query
        // helpers.
        this.status = status;
        saveStatus(PREF_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this step
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void sendPlaylistSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers set the error status first. For example,
        // the sequence ERROR_SAVING then this call puts "ERROR_SAVING" in the extra.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Audioplayer_1606655879_089a5ef071_PlaylistManager()
    {
        // The name is handed to IntentService, which uses it for its worker thread.
        super(Audioplayer_1606655879_089a5ef071_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so a cancel can interrupt
        // work that the worker thread is already doing. The cancel intent is still passed to super
        // and queued, where onHandleIntent ignores it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                // The loader is flagged through cancelReason, while the expander gets a cancel
                // call. loadPlaylist and the load branch later detect this through isCancelled.
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while a save is in progress, so a write that has started is
        // allowed to finish. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING &&
                (loader != null && (loader.isRunning() || loader.isPending())))
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on one worker thread, one intent at a time, in arrival order.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, while createLoadIntent explicitly passes 0 to
            // turn the age check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // The expander is included because an expand from an earlier intent on this same
            // instance may have been cancelled. Any cancellation wins over a loaded playlist, and
            // the status becomes CANCELLED_LOADING.
            if (cancelled ||
                ((loader != null && loader.isCancelled()) ||
                 (expander != null && expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared field is switched before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra carries the reason that loadPlaylist left behind, such as
                // STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expanding always starts from the playlist that was last loaded or expanded, never
            // from a file. The local copy shadows the static field for the rest of this branch.
            Playlist currentPlaylist = Audioplayer_1606655879_089a5ef071_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String currentPlaylistId = currentPlaylist.id;
            // Each of the four ids defaults to 0 when absent. All four must name string-array
            // resources, because getStringArray throws Resources.NotFoundException for an unknown
            // id.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string test. With the save flag set, it
            // reaches savePlaylist, which sets ERROR_SAVING and sends an error broadcast after the
            // expanded broadcast.
            boolean savePlaylistAfterExpand =
                !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The new expander keeps the current playlist's id and title and copies its
                    // other metadata below. Because it is stored in the field, onStartCommand can
                    // cancel it while addTracks is running.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.linkUrl = currentPlaylist.linkUrl;
                        expander.imageUrl = currentPlaylist.imageUrl;
                        expander.feedUrl = currentPlaylist.feedUrl;
                        // The four arrays are passed as parallel lists, one entry per track, in
                        // the same order.
                        playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build is detected here, after the work,
            // and no partial playlist is published.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, currentPlaylistId);
                return;
            }
            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist before the static field is switched to it just
                // below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1606655879_089a5ef071_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs only after the expanded playlist has become current, so the status
                // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                if (savePlaylistAfterExpand)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, currentPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this intent reaches the worker, which may be
            // one set by an earlier load or expand in the queue.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }
}
