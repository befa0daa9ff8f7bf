/*
 * Keeps one audio cache map in memory for the active cache file. Downloads, saves, loads and
 * updates are handed to helper services through intents, and their results come back as local
 * broadcasts to four inner receivers, which update the map and re-send app-level events. The
 * static cacheMaps registry holds maps by filename so they can outlive an instance of this service
 * and be found again when a load finishes. Each status change stamps lastChangeTime, and a save
 * starts when that time is newer than lastSaveTime and the last tracked download ends, on request,
 * or on destroy. activeDownloads and pendingDownloads decide when foreground state is dropped.
 */
package com.mivorio.dev455392.app967411;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service handles everything to do with caching audio files, including
 * downloading files, loading the cache from the phone's internal storage and
 * starting the service that saves the cache to disk.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Registry of cache maps keyed by cache filename, shared by every instance of the service and
     * created lazily on the first put. ConcurrentHashMap rejects null keys and values, which is
     * why putCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map behind the file in currentFile, and the target of every status, flag and path
     * operation. onDestroy sets it to null, so the public accessors fall back to defaults.
     */
    AudioCacheMap cacheMap;
    /**
     * An empty value means no file has been made active yet; setActiveFile treats that as the
     * first activation and carries over items gathered in memory.
     */
    private String currentFile = "";
    /**
     * A file waiting to be loaded; after a save ends in SAVED, CANCELLED or ERROR, a non-empty
     * value is passed to loadFile and cleared.
     */
    private String queuedFile = "";
    /**
     * Name of the file whose load is in flight; loadFile skips a repeat request for it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR events count only when they name it.
     */
    private String loadingFile;
    /**
     * Name of the file whose save is in flight; startSave skips a repeat for it, and saver events
     * for any other name are ignored. onCreate and the saver result handlers reset it to empty.
     */
    private String savingFile;
    /**
     * Wall-clock millis of the last status change or merge; together with lastSaveTime it marks
     * the cache as dirty.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis at which the last SAVED event for savingFile arrived. Both times start at
     * 0, so nothing counts as changed until the first status change.
     */
    private long lastSaveTime;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose downloads this service tracks. Set to null whenever the last entry is removed, so
     * every reader checks for null or goes through isPending.
     */
    private Set<String> pendingDownloads;
    // The number of active downloads
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of making a
     * new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, receives every status change after it has been broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Stores or removes a registry entry. A null or empty filename does nothing; a null map
     * removes the entry. Example: putCacheMap("a", m) maps "a" to m, and a later putCacheMap("a",
     * null) removes it.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null)
            {
                if(cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before anything has been registered, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap val = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null)
        {
            val = cacheMaps.get(filename);
        }
        return val;
    }

    /**
     * Turns the map's delete results into app broadcasts: DELETED with key and path on success,
     * otherwise ERROR carrying the key and a message formatted with the path.
     */
    private AudioCacheMap.MapListener cacheCallback = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Saves the active map under currentFile only when a status change has happened since the last
     * confirmed save. lastSaveTime moves only when SAVED arrives, so calls made before then still
     * pass the check, and startSave drops them while the same file is still saving.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Records under the key "notfound_" + filename, in preferences named after this class, that
     * the file should not be prefetched; prefetch reads the same key. A null or empty filename
     * writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver for a non-empty filename and non-null map. The intent carries only the
     * filename, so the map is registered under that name first. savingFile is set before the
     * start, so further requests for that file are dropped until a saver result clears it.
     * ContextCompat uses startForegroundService on Android O and later.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null)
        {
            if (!filename.equals(savingFile))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Put this one in the map for persistence
                putCacheMap(filename, cacheMap);
                saveIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
                savingFile = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for the file, a new map is created (with the items in memory when
     * save is true), registered and loaded asynchronously. The loader's LOADED event later calls
     * back here with save = true. That call finds the registered map, and anything gathered in
     * memory meanwhile is merged into it.
     */
    private void switchCache(String filename, boolean save)
    {
        // See if we saved a cacheMap already
        AudioCacheMap newMap = getCacheMap(filename);
        // Example: switching from "a" to "b" with nothing registered for "b" creates an empty map
        // for "b", registers it and starts the loader. When LOADED for "b" arrives,
        // switchCache("b", true) finds that same map, and the identity check below skips importing
        // it into itself.
        if (newMap == null)
        {
            AudioCacheMap memoryMap = cacheMap;
            cacheMap = new AudioCacheMap(cacheCallback);
            cacheMap.statusListener = statusCallback;
            // With save false the new map starts empty; the previous file's items stay only in the
            // map registered under that file's name.
            if (save && memoryMap != null)
            {
                cacheMap.importItems(memoryMap);
            }
            // Put it in the map for persistence
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            // A registered map may have had its listeners cleared by onDestroy, so they are bound
            // again before it becomes active.
            newMap.mapListener = cacheCallback;
            newMap.statusListener = statusCallback;
            if (save)
            {
                // Merge in what we've got in memory
                if (cacheMap != null && newMap != cacheMap)
                {
                    newMap.importItems(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set last, after cacheMap points at the new file's map, so events tagged with this
        // filename update that map.
        currentFile = filename;
    }

    /**
     * Dirty test on the two wall-clock stamps. Example: lastChangeTime 5000 and lastSaveTime 4000
     * gives true; after a SAVED at 6000 it gives false until the next change.
     */
    private boolean hasPendingChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. The builder is
     * ongoing, shows no time and alerts only once, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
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
     * Receives each status change from the active map. The change is first stamped in
     * lastChangeTime, which makes the cache dirty for the next saveIfChanged, then re-sent as a
     * STATUS_CHANGE broadcast and handed to the listener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            // Resend as a broadcast
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The state travels as its enum constant name, not as the enum object.
            statusIntent.putExtra("com.mivorio.dev455392.app967411.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves the active map under the given name, subject to startSave's checks on the name, the
     * map and savingFile.
     */
    private void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * The set is created lazily because other code sets it back to null once it is empty. Adding a
     * URI that is already present changes nothing.
     */
    private void addPendingDownload(String filename)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, used when no key or text is
     * available for the failure.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Starts the loader for a non-empty filename unless that file is already loading. It uses a
     * plain startService, unlike the saver and updater, which are started as foreground services.
     * A file that was queued is unqueued once its load starts.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFile))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFile))
                {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Forwards the percent to the active map and does nothing when there is no map, as after
     * onDestroy.
     */
    public final void setProgress(String key, final int percent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Forwards to the active map when there is one; status changes reach statusCallback through
     * the listener bound to that map.
     */
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Reports a finished download to app listeners, with the source URI and the local path.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

        downloadIntent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.mivorio.dev455392.app967411.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     * Forwards the flag to the active map; no map, no effect.
     */
    public final void setFlag(String key, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already tracked, already cached with its file on disk, or when
     * a download has just started. Returns false when there is no map, the URI is null or empty,
     * or NetworkChecker reports no connection; in those cases no status is changed.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(uri))
        {
            // We're already downloading this one
            return true;
        }

        if (cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                // See if it's already in the Map
                if (!overwrite && cacheMap.isCached(uri))
                {
                    String toPath = cacheMap.getCachePath(uri);
                    File f = new File(toPath);
                    // A cache entry whose file is missing on disk falls through to a fresh
                    // download, just as overwrite does.
                    if (f.exists())
                    {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        // Let listeners know it's already cached
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        cachedIntent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", uri);
                        cachedIntent.putExtra("com.mivorio.dev455392.app967411.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }

                // Before the FileDownloader starts, the item is set to QUEUED, its directory is
                // created and a path is assigned, so the TO_PATH sent below is already recorded in
                // the map.
                if (NetworkChecker.isConnected())
                {
                    // Queue it up
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // Create the cache directory
                    File f = new File(cacheMap.getDirectory());
                    f.mkdirs();

                    String toPath = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, toPath);

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download adds one here; the DOWNLOADED, CANCELLED and ERROR
                    // handlers, and the updater's SAVED, CANCELLED and ERROR handlers, each take
                    // one back for tracked keys. Foreground state ends when the count reaches
                    // zero.
                    activeDownloads++;
                    // Uses the same notification id that the PROGRESS handler updates, so progress
                    // replaces this notification instead of adding another.
                    startForeground(R.id.audio_download_notification, notification);

                    // Start the FileDownloader service
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", uri);
                    download.putExtra("com.mivorio.dev455392.app967411.extra.TO_PATH", cacheMap.getCachePath(uri));
                    download.putExtra("com.mivorio.dev455392.app967411.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", autoplay);
                    // Tags the download with the active cache file, so the receivers can tell
                    // whether a later event still belongs to the active map after the file has
                    // been switched.
                    download.putExtra("com.mivorio.dev455392.app967411.extra.AUDIO_CACHE_FILENAME", currentFile);
                    download.putExtra("com.mivorio.dev455392.app967411.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        download.putExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The cache check was done above
                    download.putExtra("com.mivorio.dev455392.app967411.extra.OVERWRITE", false);
                    // Send an error for text/html file downloads
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    // The list is sent as UNACCEPTABLE_MIME_TYPES; the downloader reports those
                    // types as errors.
                    unacceptableTypes.add("text/html");
                    download.putStringArrayListExtra("com.mivorio.dev455392.app967411.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(download);
                    // Recorded after the start, so a repeat call for the same URI returns true at
                    // the top without starting a second download.
                    addPendingDownload(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports a removed cached file to app listeners, with the URI and the path that was deleted.
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);

        deleteIntent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", uri);
        deleteIntent.putExtra("com.mivorio.dev455392.app967411.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    /**
     * Merges another cache file into the active map. The loader is started with MERGE_AND_DELETE,
     * and its result is handled in the merge branch of AudioCacheLoaderReceiver. Files flagged by
     * markNotFound and the current file are skipped. loadingFile is not set here, so the loadFile
     * guard does not apply.
     */
    public final void prefetch(final String filename)
    {
        if (filename.length() > 0)
        {
            boolean marked = false;
            if(filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if(prefs != null)
                {
                    marked = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!marked)
            {
                if (!filename.equals(currentFile))
                {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.mivorio.dev455392.app967411.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Error broadcast that names the key the failure belongs to and carries a readable message.
     */
    final void broadcastErrorFor(String uri, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Example: active file "a" with a map, calling setActiveFile("b") registers and saves "a",
     * then switches to "b" without merging. With currentFile empty, the in-memory items move into
     * "b". With no map at all, it switches straight away. An empty filename is ignored, and an
     * unchanged one returns early.
     */
    public final void setActiveFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                // Already the active file, just exit
                if (filename.equals(currentFile))
                {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                // Save the old one
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * False when nothing is tracked (the set is null) or the key is null.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Download that skips the cache check only if the file is missing, and never autoplays.
     */
    public final boolean downloadFile(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. Counters and pending entries are not
     * changed here; that happens when the downloader answers with CANCELLED.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap != null)
        {
            if (uri != null && uri.length() > 0)
            {
                CacheItem.CacheState state = cacheMap.getStatus(uri);
                if (state == CacheItem.CacheState.QUEUED
                        || state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent cancelIntent = new Intent("com.mivorio.dev455392.app967411.FileDownloader.action.CANCEL",
                            null, // no data uri
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", uri);
                    cancelIntent.putExtra("com.mivorio.dev455392.app967411.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev455392.app967411.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true when a delete was started, when the item's file was already gone (its flag and
     * status are then reset right away), or when its path is empty. Returns false when there is no
     * map, the URI is empty, NetworkChecker reports no connection, or the URI is not cached.
     */
    public final boolean deleteCached(final String uri)
    {
        boolean val = false;
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            if (NetworkChecker.isConnected())
            {
                if (cacheMap.isCached(uri))
                {
                    final String toPath = cacheMap.getCachePath(uri);
                    if(toPath != null && toPath.length() > 0)
                    {
                        if (new File(toPath).exists())
                        {
                            FileDeleter deleter = new FileDeleter(
                                    new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public final void onDeleteFinished(boolean success)
                                {
                                    // Runs after the delete finishes. On success the item goes
                                    // back to unflagged and READY, and DELETED is broadcast with
                                    // the captured path.
                                    if (success)
                                    {
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, toPath);
                                    }
                                    else
                                    {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            // Returns true as soon as the delete has been handed off; the outcome
                            // comes later through the callback.
                            deleter.execute(toPath);
                            val = true;
                        }
                        else
                        {
                            cacheMap.setFlag(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            val = true;
                        }
                    }
                    else
                    {
                        val = true;
                    }
                }
            }
        }
        return val;
    }

    /**
     * With no active map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String uri)
    {
        CacheItem item;
        if (cacheMap != null)
        {
            item = cacheMap.getItem(uri);
        }
        else
        {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * False while there is no active map.
     */
    public final boolean isDownloaded(String filename)
    {
        boolean val = false;
        if (cacheMap != null)
        {
            val = cacheMap.isDownloaded(filename);
        }
        return val;
    }

    /**
     * False while there is no active map.
     */
    public final boolean isCached(String filename)
    {
        boolean val = false;
        if (cacheMap != null)
        {
            val = cacheMap.isCached(filename);
        }
        return val;
    }

    /**
     * Empty string while there is no active map.
     */
    public final String getCachePath(String filename)
    {
        String val = "";
        if (cacheMap != null)
        {
            val = cacheMap.getCachePath(filename);
        }
        return val;
    }

    /**
     * Tells app listeners that a cache file finished loading or was merged in.
     */
    final void broadcastLoaded(String filename)
    {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        loadedIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both saver and loader cancellations, so listeners see the same event for either.
     */
    final void broadcastCancelled(String filename)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cancelledIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder object that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Order matters here: the broadcast manager must exist before any receiver or callback sends
     * through it, the channel must exist before a download calls startForeground, and the map
     * needs statusCallback bound before statuses change. Each receiver is registered only when its
     * field is still null.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one has low importance and is
        // hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a missing one or the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(cacheCallback);
        }
        // Make sure the cacheMap has the correct listener
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null)
        {
            // Covers every downloader event handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app967411.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app967411.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app967411.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset at registration, so the first save of any file passes the savingFile check
                // in startSave.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset at registration, so the first load of any file passes the loadingFile
                // check in loadFile.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            // Results of AudioCacheUpdater, which records downloads that belong to non-active
            // cache files.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result reaches this instance while it is torn down.
     * Pending changes are then saved while cacheMap is still set, and finally the map's listeners
     * are detached, because the map can live on in the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is set to null, because saveIfChanged passes that field to
        // startSave.
        saveIfChanged();

        if (cacheMap != null)
        {
            // The map may outlive the service in the static map, so drop the listeners
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.START"))
        {
            // Nothing to do here
        }
        else if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
            // An empty FILENAME falls back to the active file; when both are empty, startSave
            // ignores the request.
            if(filename == null || filename.length() == 0)
            {
                if(currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasPendingChanges reports a
            // change; without it, the save always runs.
            if(!intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores a name that is still empty.
            if(filename == null || filename.length() == 0)
            {
                if(currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        }
        else if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do here
        }
        else if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.DOWNLOAD"))
        {
            // Extras map one to one onto download's parameters; a missing FROM_URI makes download
            // return false.
            download(intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI"),
                     intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", false),
            intent.getParcelableExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.mivorio.dev455392.app967411.AudioCache.action.DELETE"))
        {
            // The result is ignored; failures show up only as the broadcasts deleteCached sends,
            // if any.
            deleteCached(intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Handles FileDownloader events. An event is active when its AUDIO_CACHE_FILENAME equals
     * currentFile. Events from other cache files are applied to the active map only when that map
     * already reports the key as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String downloadedFile = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.AUDIO_CACHE_FILENAME");
            // Whether the event belongs to the active cache file
            boolean active = false;
            // A null tag never matches, so an untagged event counts as inactive.
            if(downloadedFile != null && downloadedFile.equals(currentFile))
            {
                active = true;
            }
            if("com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    // My Map is always current to the activeFile. Filter events
                    // based on this field.
                    if(active || cacheMap.isDownloaded(key))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // Resend to UI
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev455392.app967411.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Marks the item downloaded and flagged, fires the autoplay intent if one was sent,
            // removes the key from tracking and broadcasts DOWNLOADED. The counter drops only for
            // active or pending keys.
            if ("com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if(active || cacheMap.isDownloaded(key))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent
                                    = intent.getParcelableExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Nothing to do
                                }
                            }
                        }

                        boolean decrementDownloads = true;
                        // Example: an event tagged with another file, for a key not in
                        // pendingDownloads, leaves activeDownloads unchanged, because this
                        // instance never counted it.
                        if (!active && !isPending(key))
                        {
                            decrementDownloads = false;
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementDownloads)
                        {
                            activeDownloads--;
                            // The count is clamped at zero; when it reaches zero, pending changes
                            // are saved and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every inactive DOWNLOADED event whether or not the active map
                    // reported the key, handing the record to AudioCacheUpdater for the file named
                    // in the event; its outcome comes back to AudioCacheUpdaterReceiver.
                    if (!active)
                    {
                        // Let the AudioCacheUpdater record the download in its own cache file
                        String path = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.TO_PATH");
                        if (downloadedFile != null && !downloadedFile.isEmpty())
                        {
                            if (key != null && !key.isEmpty())
                            {
                                if (path != null && !path.isEmpty())
                                {
                                    // Update the cache file
                                    Intent download = new Intent(
                                            "com.mivorio.dev455392.app967411.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, // no data uri
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null)
                                    {
                                        // Pass along all the downloader's extras
                                        download.putExtras(intent.getExtras());
                                    }
                                    download.putExtra("com.mivorio.dev455392.app967411.extra.AUDIO_CACHE_FILENAME", downloadedFile);
                                    download.putExtra("com.mivorio.dev455392.app967411.extra.KEY", key);
                                    download.putExtra("com.mivorio.dev455392.app967411.extra.PATH", path);
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, download);
                                }
                            }
                        }
                    }
                }
            }

            // Updates the download notification with the file name and a byte progress bar.
            // Example: TO_PATH "/x/y/song.mp3" with 500 of 1000 bytes shows "song.mp3" and a bar
            // at half. If there is no forward slash, a backslash is used; with neither, the whole
            // path is shown.
            if ("com.mivorio.dev455392.app967411.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if(active || cacheMap.isDownloaded(key))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev455392.app967411.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev455392.app967411.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.TO_PATH");
                        String message = "";
                        if (path != null)
                        {
                            // Show only the file name
                            message = path;
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                            {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0)
                            {
                                message = path.substring(slash + 1);
                            }
                        }

                        // setProgress takes max first, then current, so totalBytes goes before
                        // progressBytes; false keeps the bar determinate.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Sets the item to CANCELLED; tracking and the counter change only for active or
            // pending keys, as in the DOWNLOADED branch.
            if ("com.mivorio.dev455392.app967411.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if(active || cacheMap.isDownloaded(key))
                    {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (active || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Sets the item to ERROR and re-broadcasts the downloader's message with the key;
            // without a message, the generic error is sent instead. Tracking then ends as for a
            // cancel.
            if ("com.mivorio.dev455392.app967411.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if(active || cacheMap.isDownloaded(key))
                    {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        // Resend the error to listeners
                        String message = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        if (active || isPending(key))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the file in savingFile, so results of older saves are
     * ignored. Every outcome clears savingFile and loads any queued file; only SAVED moves
     * lastSaveTime and is re-sent as SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    // Stamped when the result arrives, so hasPendingChanges stays false until a
                    // status change comes later than this time.
                    lastSaveTime = System.currentTimeMillis();

                    // Resend to listeners
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev455392.app967411.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    saveIntent.putExtra("com.mivorio.dev455392.app967411.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            // A failed save also leaves lastSaveTime unchanged; listeners get the generic error
            // without a file name.
            if ("com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if (filename != null && filename.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE marks events that come from prefetch; the rest come
     * from loadFile. A plain LOADED counts only when it names the current file, and the other
     * outcomes count only when they name loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map into the active one and delete its file
                        if (filename != null && filename.length() > 0)
                        {
                            if (!filename.equals(currentFile))
                            {
                                // The loaded map is looked up in the registry by the filename of
                                // the event; if nothing is registered under that name, the event
                                // is dropped without any change.
                                final AudioCacheMap  newMap = getCacheMap(filename);
                                if(newMap != null)
                                {
                                    if (newMap != null)
                                    {
                                        newMap.mapListener = cacheCallback;
                                        newMap.statusListener = statusCallback;
                                        // The loaded map takes over the active items and becomes
                                        // the active map, registered under the current file's name
                                        // instead of its own.
                                        if (newMap != cacheMap)
                                        {
                                            if(cacheMap != null)
                                            {
                                                newMap.importItems(cacheMap);
                                            }
                                        }
                                        cacheMap = newMap;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    // Delete the loaded cache file
                                    File saveFile = new File(getFileStreamPath(filename).getAbsolutePath());
                                    final String saveFilePath = saveFile.getAbsolutePath();
                                    if (saveFile.exists())
                                    {
                                        FileDeleter deleter = new FileDeleter(
                                                new FileDeleter.DeleteCallback()
                                        {
                                            @Override
                                            public final void onDeleteFinished(boolean success)
                                            {
                                            }
                                        });
                                        deleter.execute(saveFilePath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0)
                                    {
                                        if (cacheMaps != null)
                                        {
                                            // Its registry entry is dropped; its items now live in
                                            // the map registered under currentFile.
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    // Stamped so the merged result counts as unsaved and is
                                    // written out by the next saveIfChanged.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A load for a file that is no longer current is ignored. For the current
                        // file, switchCache with save true merges what gathered in memory into the
                        // loaded map before LOADED is broadcast.
                        if (filename.equals(currentFile))
                        {
                            switchCache(filename, true);
                            if (filename.equals(queuedFile))
                            {
                                queuedFile = "";
                            }
                            // This means the filename we loaded is still the current one, broadcast
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // Only the load in flight can be cancelled here; listeners get CANCELLED with the
            // filename.
            if ("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // For a prefetch, a missing file is flagged so later prefetches skip it, with no
            // broadcast. For a regular load of loadingFile, the generic error is sent.
            if ("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if(intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors from prefetch loads are dropped; only the regular load in flight reports one.
            if ("com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.FILENAME");
                if(!intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to non-active cache files.
     * SAVED fires any autoplay intent and always broadcasts DOWNLOADED. For a pending key, SAVED,
     * CANCELLED and ERROR also end tracking and take one from activeDownloads, saving and leaving
     * foreground state once the count reaches zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.PATH");
                    // Start the autoplay
                    if (intent.getBooleanExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent
                                = intent.getParcelableExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Nothing to do
                            }
                        }
                    }
                    // An untracked key was never counted by this instance, so it only needs the
                    // broadcast, with no counter change.
                    if (!isPending(key))
                    {
                        // we are not pending this one, we only need to resend it, no other tracking is necessary
                        broadcastDownloaded(key, path);
                    }
                    else
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // CANCELLED and ERROR only release tracking for pending keys; nothing is broadcast to
            // app listeners.
            if ("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Same release as CANCELLED; the failure is not broadcast to app listeners.
            if ("com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

   }
