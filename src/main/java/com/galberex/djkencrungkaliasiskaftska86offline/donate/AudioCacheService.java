/*
 * Runs the app's audio download cache as an Android service: a map from URIs to cached items,
 * persisted to named files through separate loader and saver services and filled by a downloader
 * service. Public methods such as enqueueDownload, deleteItem, setCurrentCache and preloadCache
 * change the current map and start those worker services. The workers answer with local
 * broadcasts, which four inner receivers turn into status changes on the map and into this
 * service's own AudioCache broadcasts. Shared state covers the current map, the names of the files
 * being saved or loaded, a set of pending URIs, and a count of queued downloads that keeps the
 * service in the foreground until it falls back to zero. Change and save timestamps decide whether
 * a save is started when downloads finish or the service is destroyed.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, and started clients send AudioCache
 * actions to onStartCommand; both reach the same single current map.
 */
public class AudioCacheService extends Service implements CacheOperations
{
    /**
     * Capacity passed as the first constructor argument to every AudioCacheMap this class creates:
     * the field initializer, onCreate and switchCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Created lazily by registerCacheMap, so findCacheMap returns null for every name until the
     * first registration. Entries outlive any one service instance because the field is static.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * A null cache removes the name instead of storing it, since ConcurrentHashMap rejects null
     * values; a null or empty name is ignored, and registering a name again replaces its earlier
     * map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or once the name has been
     * removed.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 &&
                cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
     * preferences; preloadCache reads the same key and skips that file from then on. apply()
     * writes in the background without reporting failure.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putBoolean("notfound_"+filename, true);
        edit.apply();
    }

    /**
     * Starts the saver for one file unless a save of that same file is still running;
     * savingFilename is cleared again by each SAVED, CANCELLED or ERROR broadcast in
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMap == null) return;

        if (filename.equals(savingFilename)) {
            return;
        }

        // The intent carries only the file name, so the map is registered under that name before
        // the saver is started.
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        saveIntent.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded so a successful save can move lastSaveTime to when the save began rather than
        // when it ended.
        savingStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on API 26 and later and plain startService on
        // older releases.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Each call adds one reference to foregroundCount; the receivers remove one per finished
     * download and leave the foreground only when it reaches zero. Reusing the same notification
     * id means later calls update the one notification.
     */
    private void startForegroundNotification(final Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a plain (non-merging) load of a cache file unless that same file is already loading.
     * loadingFilename is cleared by the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts, and by LOADED when the file is still current.
     */
    final void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
        // A different name replaces loadingFilename, so CANCELLED or ERROR broadcasts for an
        // earlier load no longer match and are ignored.
        loadingFilename = filename;
        startService(loadIntent);

        // Clearing a matching queued name stops the saver receiver from starting the same load
        // again once the current save ends.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * If the file has no registered map yet, a map is registered and a load is started: when
     * merging, the map in use, else an empty one. The load's LOADED broadcast then calls this again
     * with the same name and picks up the loaded map, merging the registered one into it. If the
     * map already exists, the service's callbacks are moved onto it, since it may have been created
     * elsewhere.
     */
    private void switchCache(String filename, boolean mergeInLastCache)
    {
        AudioCacheMap newCache = findCacheMap(filename);
        if (newCache == null) {
            // Without merging, or with no map at all, a fresh empty map is used so the items of
            // the previous file are not carried over under the new name; that previous map was
            // already registered and saved by setCurrentCache.
            if (!mergeInLastCache || cacheMap == null) {
                cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            }
            cacheMap.statusCallback = statusCallback;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (mergeInLastCache && cacheMap != null) {
                // The identity check keeps a map from being merged into itself when LOADED arrives
                // for a map that is already current.
                if (newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // Set last; the loader receiver compares LOADED names against it to decide whether a
        // finished load is still wanted.
        currentFilename = filename;
    }

    // Merges a loaded cache with the current one, then deletes its file.
    private boolean mergeIntoCache(String filename)
    {
        if (filename == null || filename.length() <= 0) return false;
        if (filename.equals(currentFilename)) return false;

        final AudioCacheMap srcCache = findCacheMap(filename);
        if (srcCache == null) return false;

        if (srcCache != null) {
            srcCache.deleteCallback = deleteCallback;
            srcCache.statusCallback = statusCallback;
            if (srcCache != cacheMap && cacheMap != null) {
                srcCache.mergeFrom(cacheMap);
            }
            cacheMap = srcCache;
            // Registering the merged map under the current name means the next save of
            // currentFilename writes the merged contents.
            registerCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // loader reads cache files by the same name.
        File srcFile = getFileStreamPath(filename);
        final String path = srcFile.getAbsolutePath();

        if (srcFile.exists()) {
            // Deletion runs asynchronously and its result is not used; the return value below does
            // not wait for it.
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean result) {

                }
            }).execute(path);
        }

        // Marking the file not found makes a later preloadCache of the same name return early
        // instead of loading the merged file again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 &&
                cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }

        return true;
    }

    /**
     * Called when the last foreground reference is released and from onDestroy, so changes made
     * during downloads are written once the batch is done.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued; returns false with no map, an empty URI or no network. The pending check comes
     * first, so a repeat request for a running download succeeds even if the map is gone.
     */
    public final boolean enqueueDownload(
            final String uri,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent)
    {
        if (isPending(uri)) return true;

        if (cacheMap == null) return false;

        if (uri == null || uri.length() <= 0) return false;

        // An item marked cached whose file no longer exists falls through and is downloaded again.
        if (!overwrite && cacheMap.isItemCached(uri)) {
            String path = cacheMap.getItemPath(uri);
            if (new File(path).exists()) {
                // Setting READY goes through the map's status callback, so listeners also get a
                // STATUS_CHANGE broadcast before ALREADY_IN_CACHE.
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                notifyAlreadyInCache(uri, path);
                return true;
            }
        }

        // Checked after the cache lookup so already cached items still resolve offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        // The foreground count goes up only for a download that is queued, so every reference
        // added here is released by the download's terminal broadcast.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // QUEUED is set before the downloader starts because cancelDownload only sends a cancel
        // for QUEUED or DOWNLOADING items.
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

        // mkdirs returns false when the folder already exists; its result is not checked, and the
        // download proceeds either way.
        new File(cacheMap.getCacheFolder()).mkdirs();

        // The temp path is stored on the item, while the downloader is handed the final item path
        // as its destination.
        String tempPath = cacheMap.createTempPath(uri);
        cacheMap.setTempPath(uri, tempPath);

        Intent si = new Intent(AudioCacheService.this, FileDownloader.class);
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH", cacheMap.getItemPath(uri));
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.ACCEPT_HEADER", "audio/*");
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY", autoplay);
        // The cache file name lets FileDownloaderReceiver tell replies for the current file from
        // those for a file switched away from since.
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        si.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.OVERWRITE", false);
        final ArrayList<String> excludeTypes = new ArrayList<>();
        excludeTypes.add("text/html");
        si.putStringArrayListExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.UNACCEPTABLE_MIME_TYPES", excludeTypes);

        startService(si);
        // Marked pending only after the downloader is started; the receivers use isPending to
        // decide whether a terminal broadcast releases a foreground reference.
        markPending(uri);

        return true;
    }

    /**
     * The set is created on first use and set back to null by the receivers once it empties, so
     * null and empty both mean nothing is pending. Adding a URI twice leaves one entry.
     */
    private void markPending(final String uri)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    final boolean isPending(final String uri)
    {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    private Set<String> pendingUrls;

    /**
     * Sent when a download request finds the item already on disk; carries the URI and its local
     * path.
     */
    private void notifyAlreadyInCache(String uri, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Both times start at zero, so this is false until the first status change or load. Example: a
     * change at 1000 while a save started at 900 finishes leaves lastSaveTime 900, still before
     * 1000, so another save follows.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is reused for the service's single notification; enqueueDownload clears its
     * text, PROGRESS broadcasts set the file name and progress. The "audio_cache" channel it names
     * is created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'; a path with
     * neither comes back unchanged and null gives "". Example: "/data/files/song.mp3" gives
     * "song.mp3", "dir\track.ogg" gives "track.ogg".
     */
    static String fileNameFromPath(String path)
    {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            return path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * Handles the downloader's PROGRESS, CANCELLED, ERROR, DOWNLOADING and DOWNLOADED broadcasts.
     * Each branch acts only on a non-empty URI and only when the broadcast names the current cache
     * file or the current map holds that URI. LocalBroadcastManager delivers on the main thread,
     * so the service fields are not touched concurrently by these receivers.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheId = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUDIO_CACHE_FILENAME");
            // A null cache name, or one from before a setCurrentCache switch, makes this false;
            // the branches then fall back on whether the current map knows the URI.
            boolean isCurrentCacheId = (cacheId != null && cacheId.equals(currentFilename));

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheId || cacheMap.hasItem(uri)) {
                        final long bytesDownloaded = intent.getLongExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.PROGRESS_BYTES", 0L);
                        final long bytesTotal = intent.getLongExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TOTAL_BYTES", 0L);
                        final String localPath = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH");
                        final String filename = localPath != null ? fileNameFromPath(localPath) : "";

                        // The notification shows the local file name and downloaded bytes against
                        // the total, as a determinate bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                .build();

                        // Posting under the foreground notification's id updates that same
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheId || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        // A reference is released only when the download belongs to the current
                        // file or is pending, matching the reference enqueueDownload added.
                        boolean releaseForeground = isCurrentCacheId || isPending(uri);
                        if (releaseForeground) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            --foregroundCount;
                            // Clamped at zero so surplus terminal broadcasts cannot drive the
                            // count negative; at zero the pending changes are saved and
                            // stopForeground(true) also removes the notification.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheId || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded as the FILE extra of the service's
                        // ERROR broadcast; without one, notifyError sends the same action with an
                        // empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            notifyError();
                        }
                        boolean releaseForeground = isCurrentCacheId || isPending(uri);
                        if (releaseForeground) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheId || cacheMap.hasItem(uri)) {
                        final String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI to the pending set makes its later terminal broadcast
                        // count it as pending when deciding on a foreground release.
                        markPending(uri);

                        Intent i = new Intent();
                        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
                        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                return;
            }
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheId || cacheMap.hasItem(uri)) {
                        final String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH");
                        // The cached flag is set before the status change so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A CanceledException means the target no longer accepts the
                                // intent; autoplay is then skipped without a report.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        boolean releaseForeground = false;

                        if (isCurrentCacheId || isPending(uri)) {
                            releaseForeground = true;
                        }
                        // Unlike the CANCELLED and ERROR branches, the URI leaves the pending set
                        // here whether or not a release follows.
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        // Listeners hear of the finished download before any save is started by
                        // the release below.
                        notifyDownloaded(uri, filename);
                        if (releaseForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are written to that file by the updater.
                    if (!isCurrentCacheId) {
                        final String destPath = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH");
                        // The updater is started only with a non-empty cache name, URI and
                        // destination path.
                        if ((cacheId != null && cacheId.length() > 0) &&
                                (uri != null && !uri.isEmpty()) &&
                                (destPath != null && !destPath.isEmpty())) {
                            Intent i = new Intent(
                                    "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all downloader extras, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, then adds the cache name, KEY and PATH the
                                // updater action reads.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUDIO_CACHE_FILENAME", cacheId);
                            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.KEY", uri);
                            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of the updater writing downloads into other cache files. Only keys still
     * pending here release a foreground reference; SAVED still broadcasts DOWNLOADED for keys that
     * are not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY", false);
                    // Autoplay is triggered on SAVED, after the other cache file has been updated.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        notifyDownloaded(key, path);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the end of a save. Only broadcasts naming savingFilename are acted on, so results of
     * earlier saves are ignored; each outcome clears savingFilename and starts a load queued
     * behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, to when the save started, so changes made
                    // while it ran are saved later. A cancelled or failed save leaves
                    // isChangedSinceSave true, so a later save is attempted again.
                    lastSaveTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so isChangedSinceSave stays
                    // true.
                    notifyCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results for both plain loads started by startLoader and merge-and-delete
     * loads started by preloadCache; the MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The change time moves only when a merge really happened, so merged items
                        // are written by the next saveIfChanged.
                        if (mergeIntoCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still current;
                        // switchCache then finds the loaded map in the registry and merges the
                        // live map into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Marks the merged map as changed so it is saved the next time the
                            // foreground count drops to zero or the service stops.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.MERGE_AND_DELETE", false);
                // A missing preload file is recorded so preloadCache stops asking for it; no error
                // is broadcast for preloads.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();

                    loadingFilename = "";
                }
                return;
            }

            if ("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.MERGE_AND_DELETE", false);
                // Errors while loading a preload file are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();

                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Both lookups answer false once onDestroy has cleared the map.
     */
    public final boolean hasItem(String uri)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(uri);
        else
            return false;
    }

    public final boolean isItemCached(String uri)
    {
        if (cacheMap != null)
            return cacheMap.isItemCached(uri);
        else
            return false;
    }

    /**
     * Returns false with no map, an empty URI, no network, or an item that is not cached;
     * otherwise returns true once deletion is started or the item is marked uncached. The file is
     * removed by an asynchronous FileDeleteTask, whose listener resets the flag and status and
     * broadcasts DELETED, or sends an error message naming the path.
     */
    public final boolean deleteItem(final String uri)
    {
        if (cacheMap == null || uri == null || uri.length() <= 0 ||
                !NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        if (cacheMap.isItemCached(uri)) {
            final String path = cacheMap.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                notifyDeleted(uri, path);
                            } else {
                                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the cached flag and READY status are
                    // reset; no DELETED broadcast is sent.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Queues a download that keeps an existing cached file, with no autoplay.
     */
    public final boolean downloadItem(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the item's status changes when the
     * downloader answers with its CANCELLED broadcast, not here.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap == null || uri == null || uri.length() <= 0) return;

        CacheItem.Status status = cacheMap.getStatus(uri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

            Intent i = new Intent("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(i);
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file into the current map, skipping files
     * marked not found and the current file. loadingFilename is left alone, so a preload never
     * blocks or replaces a plain load.
     */
    public final void preloadCache(String filename)
    {
        if (filename.length() <= 0) return;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.getBoolean("notfound_"+filename, false)) {
                return;
            }
        }
        if (filename.equals(currentFilename)) return;

        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    /**
     * Three cases: the current name again does nothing; the first name given, with no current
     * name, adopts the existing map with merging; any other name saves the old map under the old
     * name and switches without merging. Example: items added before any name, then
     * setCurrentCache("a"), keep those items under "a" and merge in what the load of "a" returns.
     * With no map left, it switches without merging.
     */
    public final void setCurrentCache(String filename)
    {
        if (filename.length() <= 0) return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        switchCache(filename, false);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * onStartCommand passes one.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Each setter is a no-op without a map; status changes go through the map, which calls
     * statusCallback and so updates lastChangeTime.
     */
    public final void setItemProgress(String uri, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemStatusProgress(String uri, int progress, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatusProgress(uri, progress, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * With no map, an empty item from CacheItem.createEmpty is returned; the path getters below
     * return "".
     */
    public final CacheItem getItem(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.createEmpty();
    }

    public final String getItemPath(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    public final String getItemTempPath(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItemTempPath(uri);
        }
        return "";
    }

    public final String getCacheFolder()
    {
        if (cacheMap != null) {
            return cacheMap.getCacheFolder();
        }
        return "";
    }

    /**
     * Error broadcast without details; FILE is empty.
     */
    final void notifyError()
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error broadcast carrying the message text and the URI it concerns.
     */
    final void notifyErrorMessage(String uri, String errorMessage)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILE", uri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * DOWNLOADED carries the remote URI and the local path. These broadcasts use CATEGORY_DEFAULT,
     * and an IntentFilter only matches when it lists every category of the intent.
     */
    final void notifyDownloaded(String uri, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void notifyDeleted(String uri, String filename)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI", uri);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a loaded file has been merged or switched to.
     */
    final void notifyLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a save or a plain load of the named file is cancelled.
     */
    final void notifyCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Given to each map this service creates or adopts; reports whether the map managed to delete
     * an item's file as DELETED or as an error message naming the file.
     */
    private AudioCacheMap.EvictionListener deleteCallback = new AudioCacheMap.EvictionListener()
    {
        @Override
        public void onFileDeleted(String uri, String filename, boolean deleted)
        {
            if (deleted) {
                notifyDeleted(uri, filename);
            } else {
                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Declared after deleteCallback because field initializers run in text order; above it, the
     * map would receive null. statusCallback is still null here, so onCreate attaches it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Every status change stamps lastChangeTime, which drives later saves, broadcasts
     * STATUS_CHANGE with the status name and URI, and is passed on to statusListener when one is
     * set.
     */
    private CacheOperations.StatusListener statusCallback = new CacheOperations.StatusListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.STATUS", status.name());
            i.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILE", uri);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * lastChangeTime, lastSaveTime and savingStartTime are System.currentTimeMillis values,
     * compared by isChangedSinceSave.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Number of foreground references held for downloads; kept at zero or above by the receivers.
     */
    private int foregroundCount;
    private CacheOperations.StatusListener statusListener;
    private String currentFilename = "";
    /**
     * savingFilename and loadingFilename are null until onCreate registers the receivers and sets
     * them to "".
     */
    private String savingFilename;
    private String loadingFilename;
    private String queuedFilename = "";
    /**
     * Package-visible so code in this package can send or listen on the same local broadcast bus.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The channel must exist before the first notification on API 26 and later; it is low
     * importance, hidden on the lock screen, and shows no badge, lights or vibration.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced so this service never writes into it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attached here because statusCallback was still null when the field initializer built the
        // map.
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered once per instance; onDestroy unregisters and
        // clears it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" rather than null lets later equals checks against
                // savingFilename fail normally.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches AudioCache actions; SAVE_CACHE and LOAD_CACHE fall back to currentFilename when
     * no name is given. START_NOT_STICKY keeps the system from restarting the service with a null
     * intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.START")) {
            // Ignore start request.
        } else if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when there are changes since the
            // last successful save; otherwise it is unconditional.
            if (!intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.DOWNLOAD")) {
            final String fileUri = intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.AUTOPLAY_INTENT");
            enqueueDownload(fileUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(
                "com.galberex.djkencrungkaliasiskaftska86offline.donate.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no worker broadcast arrives during teardown. Pending
     * changes are then saved, and the callbacks are detached because the map can stay in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        // With the map cleared, the public lookups return their empty defaults and enqueueDownload
        // returns false.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing is released here; the current map and the registry stay in memory.
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }
}
