package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's active one: the map
 * registered for that file, else the file as read from disk, else a new map. The file is then
 * saved. The answer is a SAVED or ERROR broadcast carrying all the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT and the downloader's). It is started with startForegroundService,
 * so each start puts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app967411.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev455392.app967411.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev455392.app967411.extra.PATH";

    private static final String BROADCAST_SAVED = "com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.AudioCacheUpdater.broadcast.ERROR";

    // Apart from the download and saver notifications.
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every startForegroundService must be followed by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
            {
                cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // The map keeps file names inside the cache directory.
            cacheMap.setPath(key, new File(path).getName());
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(file);
            result = BROADCAST_SAVED;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        AudioCacheSaver.answer(this, result, intent);
    }
}
