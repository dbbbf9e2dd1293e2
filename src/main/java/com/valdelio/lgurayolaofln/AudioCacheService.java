package com.valdelio.lgurayolaofln;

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
 * Service for downloading and caching audio files. Uses FileDownloader for
 * the downloading. Clients bind to the service through ServiceBinder.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * This id is shared by the channel created in onCreate, by the notification builder and by
     * AudioCacheSaver's notification. All must use the same value.
     */
    static final String             NOTIFY_CHANNEL_ID               = "audio_cache";

    /**
     * This map is static, so registered caches outlive one service instance and are shared by all
     * of them. It is created lazily in registerCache. It is a ConcurrentHashMap because any thread
     * may reach it through the public static methods.
     */
    private static Map<String, AudioCacheMap> cacheMaps             = null;
    // records which cache items we're waiting for
    private Set<String>             downloadingUris                 = null;
    /**
     * This counts downloads holding the service in the foreground. It is raised in
     * startForegroundNotification, lowered in finishOne, and never goes below zero.
     */
    private int                     pendingDownloads                = 0;
    private NotificationCompat.Builder notificationBuilder          = null;
    private NotificationManager     notificationManager             = null;
    private AudioCacheApi.StatusListener statusListener             = null;

    private AudioCacheSaverReceiver saverReceiver                   = null;
    /**
     * Both times come from System.currentTimeMillis. lastSavedTime is set only on a SAVED result.
     * lastChangeTime is set on every status change and on each LOADED that is accepted.
     */
    private long                    lastSavedTime                   = 0;
    private long                    lastChangeTime                  = 0;
    private AudioCacheLoaderReceiver loaderReceiver                 = null;
    private AudioCacheUpdaterReceiver updaterReceiver               = null;
    private FileDownloaderReceiver  downloaderReceiver              = null;
    LocalBroadcastManager           broadcastManager;

    // currently loaded cache file.
    String                          currentFilename                  = "";
    // cache file currently being loaded.
    private String                  loadingFilename;
    // cache file currently being saved.
    private String                  savingFilename;
    // cache file for which a load operation is pending.
    private String                  pendingLoadFilename             = "";

    /**
     * Deletes started by the map itself are reported here. On failure the key goes into the FILE
     * extra of the error broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener =        new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    // only one cache/AudioCacheMap, with its filename, held by this
    // AudioCacheService.
    AudioCacheMap                   cacheMap                        = new AudioCacheMap(cacheSize(), deleteListener);

    /**
     * broadcastManager must be set before the receivers are registered. The channel must exist
     * before any startForeground on API 26 and above. The null checks keep registration to once
     * per receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFY_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // set up a default cache
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_CACHE) {
            // The shared DEFAULT_CACHE is swapped for a private map, so the listener set next is
            // not attached to an instance other code also holds.
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // handle status broadcasts
        cacheMap.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valdelio.lgurayolaofln.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valdelio.lgurayolaofln.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valdelio.lgurayolaofln.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // This starts empty so the first startSave is not blocked.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }

    /**
     * Count one more pending download and run the service in the foreground
     * with the given notification.
     */
    private void startForegroundNotification(Notification notification) {
        // The notification id is shared with the progress updates in FileDownloaderReceiver. Each
        // call adds one to pendingDownloads, which finishOne takes back down.
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is reset before saveIfChanged below, so a save still in progress for
            // the same file does not block a new one. The saver's result arrives after this
            // receiver is unregistered.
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
        // The map may stay in the static cacheMaps after the service dies, so its listeners are
        // detached here to keep it from calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Start an AudioCacheUpdater that marks the downloaded file in the given
     * cache file.
     * 
     * @param filename
     *            cache file (base name) the download belongs to.
     * @param key
     *            URI string for which file has been downloaded.
     * @param path
     *            Path to downloaded file.
     * @param intent
     *            Intent being processed, whose extras are passed on.
     */
    private void startUpdater(String filename, String key, String path, Intent intent) {
        // The request is dropped silently if the file name, key or path is missing.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null
                || path.isEmpty()) {
            return;
        }
        Intent updateIntent = new Intent("com.valdelio.lgurayolaofln.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first.
            // The three putExtra calls after this overwrite any extras of the same name, so keep
            // them after putExtras.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra("com.valdelio.lgurayolaofln.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.valdelio.lgurayolaofln.extra.KEY", key);
        updateIntent.putExtra("com.valdelio.lgurayolaofln.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Mark filename as not found in the service's preferences.
     * 
     * @param context
     *            Context used to get the preferences.
     * @param filename
     *            File name (base name) not found.
     */
    private static void markNotFound(Context context, String filename) {
        // The flag is stored as "notfound_" plus filename in the "AudioCacheService" preferences.
        // apply() writes in the background.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    /**
     * Broadcast an already-in-cache message for a download where the file is
     * already cached.
     * 
     * @param key
     *            URI string.
     * @param path
     *            Path of the cached file.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.valdelio.lgurayolaofln.extra.FROM_URI", key);
        cachedIntent.putExtra("com.valdelio.lgurayolaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(cachedIntent);
    }

    /**
     * Add a URI to list of items that are downloading.
     * 
     * @param uri
     *            URI of downloading item.
     */
    private void addPending(String uri) {
        // Created lazily. removePending sets it back to null when empty, so null means nothing is
        // pending.
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<String>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Start loading a cache file; results arrive in AudioCacheLoaderReceiver.
     * 
     * @param filename
     *            Base name of file to load.
     */
    final void loadCache(String filename) {
        // A second request for the file already loading is ignored. loadingFilename is set before
        // startService and cleared by the loader receiver on LOADED for the current file,
        // CANCELLED, FILE_NOT_FOUND and ERROR.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Start saving a cache; results arrive in AudioCacheSaverReceiver.
     *
     * @param filename
     *            Base name of file to save.
     * @param cache
     *            AudioCacheMap to save
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // A second save of the file already being saved is skipped, and savingFilename is cleared
        // only by the saver receiver. The map is registered before the saver starts, so
        // getCache(filename) returns it whatever the save's outcome.
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saveIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Broadcast downloaded message for a downloaded file.
     * 
     * @param key
     *            URI string.
     * @param path
     *            Path of the downloaded file.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.valdelio.lgurayolaofln.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.valdelio.lgurayolaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Broadcast error message so UI can display a toast.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.valdelio.lgurayolaofln.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcast error message so UI can display a toast.
     * @param filename
     *            Base name of file that gave the error.
     * @param message
     *            String to display in the toast.
     */
    final void broadcastError(String filename, String message) {
        Intent error = new Intent();
        error.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra holds whatever the caller passes, which is a URI key when the caller is
        // the delete listener, delete() or the downloader's error.
        error.putExtra("com.valdelio.lgurayolaofln.extra.ERROR_MESSAGE", message);
        error.putExtra("com.valdelio.lgurayolaofln.extra.FILE", filename);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcast cancelled message for a cache load or save
     * 
     * @param filename
     *            Base name of cache file
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Broadcast loaded message for a cache load
     * 
     * @param filename
     *            Base name of cached file loaded
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Broadcast deleted message for a cached downloaded item
     * 
     * @param key
     *            to uri of item
     * @param path
     *            to file deleted
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valdelio.lgurayolaofln.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.valdelio.lgurayolaofln.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get cache size in number of entries.
     */
    static int cacheSize() {
        // Every AudioCacheMap this service creates uses this capacity.
        return 1024;
    }

    /**
     * Set the current cache file. If a cache is registered for the file, it
     * becomes the current cache; if doMerge is true, the current cache
     * contents are merged into it first. Otherwise a new cache is created,
     * registered and loaded from the file.
     *
     * @param filename
     *            name of cache file (base name) to be displayed
     * @param doMerge
     *            true to merge existing cache contents to file
     */
    final void setCurrentFile(String filename, boolean doMerge) {
        // When no map is registered, an empty map is created and registered before loading starts.
        // The LOADED broadcast then calls setCurrentFile again, finds this same map, and takes the
        // else branch. doMerge applies only to maps that are already registered, so the previous
        // contents are not carried into a new map.
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = internalStatusListener;
            // NULL check of cacheMap needed in case this is first file to be viewed.
            if (doMerge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Save changes to current cache, if it has unsaved changes.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // With no current file, startSave returns without saving.
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Get cache file for filename from a shared map
     * 
     * @param filename
     *            file name (base name) to be viewed.
     * @return map with filename, or null if none found.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name or before anything is registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Register a cache, so that another service instance won't have to reload
     * it. A null map removes the registration.
     * 
     * @param file
     *            file name (base name) of file.
     * @param map
     *            cache of download items registered
     */
    public static void registerCache(String file, AudioCacheMap map) {
        // An empty name is ignored, and a null map removes the registration.
        if (file == null || file.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (map != null) {
            cacheMaps.put(file, map);
        } else {
            cacheMaps.remove(file);
        }
    }

    /**
     * Merge the current cache into the registered cache for filename, then
     * delete the old cache file, asynchronously.
     * 
     * @param filename
     *            name of cache file (base name) to delete
     * @return true if merge done, false for invalid filename or no registered
     *         cache
     */
    private boolean mergeCache(String filename) {
        // Rejecting currentFilename matters, because the steps below move the registered map under
        // currentFilename and then remove filename from the shared map. Merging a file into itself
        // would register the map and then drop it.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null) {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = internalStatusListener;
            // NULL check may be unnecessary
            if (newCache != cacheMap && cacheMap != null) {
                newCache.mergeFrom(cacheMap);
            }
            // After the merge, the map loaded for filename becomes the current cache and is
            // registered under currentFilename, so its contents now belong to the current
            // file. The old name is deleted from disk and from the shared map below.
            cacheMap = newCache;
            registerCache(currentFilename, cacheMap);
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            // delete the old cache file
            if (file.exists()) {
                FileDeleteTask deleteFile = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                            }
                        });
                deleteFile.execute(path);
            }
            markNotFound(this, filename);
            // clear from shared map
            cacheMaps.remove(filename);
            return true;
        }
        return false;
    }

    /**
     * Get the directory containing cached files.
     *
     * @return absolute path of directory, or empty string if no cache exists
     */
    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Base name for a file path, which may have a path.
     * @param path
     *            path (or name) of file.
     * @return base name (name plus extension).
     */
    static String baseName(String path) {
        // Takes the text after the last '/'. Backslashes are checked only when there is no '/'.
        // For example, "a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", and null gives "".
        if (path == null) {
            return "";
        }
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash < 0) {
            // handle backslashes too.
            lastSlash = path.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        return path;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Get the cache item for key. No download is started by this method.
     * 
     * @param key
     *            to uri of item
     * @return cache item for key
     */
    public final CacheItem getItem(String key) {
        // With no cache, this returns an empty item instead of null.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    /**
     * Whether the cache has a file for the key.
     *
     * @param key
     *            URI of file to download
     * @return true if the cache has a file for the key.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * Whether there are unsaved changes to the cache, since last save.
     *
     * @return true if changes have been made since last save.
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change and a save in the same millisecond count as saved.
        // For example, a change at 1000 and a save at 1000 give false, while a change at 1001
        // gives true.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Lazy-create notificationBuilder.
     *
     * @return NotificationCompat builder for audio download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is reused, so whatever was set on it stays for the next build. download()
        // resets the text to "" but leaves the last progress bar in place.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Whether item being downloaded.
     *
     * @param key
     *            URI of item being downloaded.
     * @return true if the item is in the downloading list
     */
    final boolean isPending(String key) {
        return (downloadingUris != null && key != null && downloadingUris.contains(key));
    }


    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Remove from URI from pending list.
     * @param key
     *            URI of item removed.
     */
    private void removePending(String key) {
        // Dropping the empty set keeps null as the single "nothing pending" state.
        if (downloadingUris != null) {
            downloadingUris.remove(key);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    /**
     * Reduce count of pending downloads. If it goes to zero, save changes and
     * stop foreground.
     */
    private void finishOne() {
        // Clamped at zero, so extra calls, such as a current-file event for a key that was never
        // counted, cannot drive the count negative. Only reaching zero saves changes and removes
        // the foreground notification.
        pendingDownloads--;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Delete a cached file. This is done asynchronously, sending broadcasts
     * when the delete is done.
     *
     * @param key
     *            URI of file to be deleted.
     * @return true if the cache has a file for the key and storage is available
     */
    public final boolean delete(final String key) {
        // Returns false when there is no cache, the key is empty, storage is unavailable or
        // nothing is cached for the key.
        if (cacheMap == null || key == null || key.length() <= 0 || !StorageChecker.isAvailable()
                || !cacheMap.hasFile(key)) {
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        // An empty path returns true without changing the item's state.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // The map that holds the key now, even if the service is destroyed or the current
            // file changes before the delete completes.
            final AudioCacheMap map = cacheMap;
            FileDeleteTask deleteFile = new FileDeleteTask(
                    new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The item is reset to READY and not cached only after a successful
                            // delete. A failure leaves it cached and reports the error.
                            if (success) {
                                map.setCached(key, false);
                                map.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
            deleteFile.execute(path);
        } else {
            // The file is already gone, so the state is updated at once and no DELETED broadcast
            // is sent.
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    /**
     * Cache the file with the uri, optionally overwriting. This retrieves the
     * file from the internet, if not already cached. Broadcasts are sent to
     * update clients.
     *
     * @param uri
     *            URI of file to download
     * @param doOverwrite
     *            whether to overwrite an existing file.
     * @param autoPlay
     *            whether to play immediately
     * @param autoPlayIntent
     *            Intent used to send autoplay action (optional, null okay).
     * @return true if the file is cached or the download is being attempted
     */
    public final boolean download(String uri, boolean doOverwrite, boolean autoPlay,
            PendingIntent autoPlayIntent) {
        // A URI that is already downloading returns true without counting another foreground
        // start.
        if (isPending(uri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        startForegroundNotification(notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Nothing is downloaded only when the map says the item is cached and the file is
            // still on disk. A missing file falls through to a fresh download.
            if (!doOverwrite && cacheMap.hasFile(uri)) {
                String path = cacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishOne();
                    return true;
                }
            }
            // make sure we can save a file and if not, return false.
            if (StorageChecker.isAvailable()) {
                // Keep setPath before the TO_PATH extra below, which is read back from the map
                // with getFilePath.
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String cachePath = cacheMap.getTempPath(uri);
                cacheMap.setPath(uri, cachePath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY", autoPlay);
                // The receiver compares this name with currentFilename when results arrive.
                // Results for a different file go to AudioCacheUpdater.
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.valdelio.lgurayolaofln.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valdelio.lgurayolaofln.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // The URI is also added on the DOWNLOADING broadcast. The set ignores duplicates.
                addPending(uri);
                return true;
            }
        }
        finishOne();
        return false;
    }

    /**
     * Convenience version of download when we don't want overwrite, do
     * autoPlay, or supply an autoPlayIntent.
     *
     * @param uri
     *            URI of file to download
     * @return true if the download is being attempted
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Path of the cached file for a key.
     * @param key
     *            URI of file.
     * @return file path, or empty string if no cache exists.
     */
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }


    /**
     * Download path for a key.
     * @param key
     *            URI of file.
     * @return download path, or empty string if no cache exists.
     */
    public final String getDownloadPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getDownloadPath(key);
        }
        return "";
    }

    /**
     * Records the change time, broadcasts the new status and forwards it to
     * the status listener.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Any status change marks the cache as having unsaved changes.
            lastChangeTime = System.currentTimeMillis();
            Intent updatedIntent = new Intent();
            updatedIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.STATUS_CHANGE");
            updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS is sent as the enum constant name, and FILE holds the key.
            updatedIntent.putExtra("com.valdelio.lgurayolaofln.extra.STATUS", status.name());
            updatedIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILE", key);
            broadcastManager.sendBroadcast(updatedIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * Handles results of AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handle the broadcast event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignored
                        }
                    }
                }
                // DOWNLOADED is broadcast either way. Only keys this instance counted release a
                // foreground slot.
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    finishOne();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                        removePending(key);
                        finishOne();
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                        removePending(key);
                        finishOne();
                }

            }

        }
    }

    /**
     * Process broadcasted (from FileDownloader) download info. Events for
     * other cache files are only handled for keys in the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handle the broadcast event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is read once, when the broadcast arrives, because currentFilename may have
            // changed since the download started. A missing AUDIO_CACHE_FILENAME counts as not
            // current.
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Events for another cache file are still applied when the key also exists in the
                // current map.
                if (isCurrent || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.valdelio.lgurayolaofln.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.valdelio.lgurayolaofln.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
           if ("com.valdelio.lgurayolaofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
               String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.TO_PATH");
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // doFinish must be read before removePending, which clears the entry that
                    // isPending checks. A current-file download is always finished here, and other
                    // files only when this instance counted the key.
                    boolean doFinish = isCurrent || isPending(key);
                    removePending(key);
                    broadcastDownloaded(key, path);
                    if (doFinish) {
                        finishOne();
                    }
                }
                // downloads for another cache file are recorded by the Updater.
                if (!isCurrent) {
                    // The updater runs for any non-current file, even when the key was also
                    // updated in the current map above.
                    String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.TO_PATH");
                    startUpdater(filename, key, path, intent);
                }
            } else if ("com.valdelio.lgurayolaofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.contains(key)) {
                    // NotificationCompat.setProgress takes ints, so byte counts above
                    // Integer.MAX_VALUE (about 2 GiB) do not fit the casts. A missing TOTAL_BYTES
                    // gives a max of 0, which removes the bar.
                    long progress = intent.getLongExtra("com.valdelio.lgurayolaofln.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.valdelio.lgurayolaofln.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.TO_PATH");
                    String label = path != null ? baseName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(label)
                            .setProgress((int) total, (int) progress, false).build();
                    // This uses the same id as startForeground, so progress updates replace the
                    // foreground notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.valdelio.lgurayolaofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.contains(key)) {
                    // CANCELLED is recorded for any matching key, even one this instance is not
                    // counting.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        removePending(key);
                        finishOne();
                    }
                }
            } else if ("com.valdelio.lgurayolaofln.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    // The downloader's message goes in the ERROR_MESSAGE extra, and the key in
                    // FILE.
                    String errorMessage = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        removePending(key);
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // is this a merge/delete of an existing cache?
                    if (intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.MERGE_AND_DELETE", false)) {
                        // Only a successful merge marks the cache changed and reports LOADED. An
                        // unregistered filename is silently ignored.
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The map registered by setCurrentFile is normally already current here,
                        // so doMerge has nothing to merge.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // The change time is bumped so the loaded contents count as unsaved, and
                        // the next saveIfChanged writes them back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.MERGE_AND_DELETE",
                        false);
                // During a merge, a missing file is only recorded as not found, and no error is
                // broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.MERGE_AND_DELETE",
                        false);
                // Errors during a merge are not reported.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheSaver and starts a pending load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                // Results for a file other than the one being saved are ignored, so they do not
                // touch lastSavedTime or the queued load.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valdelio.lgurayolaofln.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.valdelio.lgurayolaofln.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The save result ends the wait: saved, cancelled and error each start any
                    // queued load. loadCache clears pendingLoadFilename too, so clearing it again
                    // is harmless.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.valdelio.lgurayolaofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the save, load, download and delete actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
            // An empty name falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save runs only when there are unsaved changes.
            boolean saveIfChanged = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valdelio.lgurayolaofln.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.valdelio.lgurayolaofln.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI");
            delete(key);
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Client is unbinding.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // in case we rebind later
        return true;
    }

} // AudioCacheService
