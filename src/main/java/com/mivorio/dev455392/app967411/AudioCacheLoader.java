/*
 * IntentService that turns a file name into a loaded AudioCacheMap and reports the outcome by
 * local broadcast. onHandleIntent checks the name, then whether the file exists, then parses it,
 * and picks one of three result actions. Each path ends in the same broadcast step.
 */
package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers the map with
 * AudioCacheService.putCacheMap under the file's name. The answer is a LOADED, FILE_NOT_FOUND or
 * ERROR broadcast carrying the request's extras (FILENAME, and MERGE_AND_DELETE for a prefetch).
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Same string as AudioCacheSaver's EXTRA_FILENAME.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app967411.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A null or empty name is reported as ERROR, not FILE_NOT_FOUND, because there is no file
        // to look for.
        if (filename == null || filename.length() == 0)
        {
            result = BROADCAST_ERROR;
        }
        else
        {
            // getFileStreamPath resolves the name inside the app's files directory.
            File file = getFileStreamPath(filename);
            if (!file.exists())
            {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            else
            {
                try
                {
                    // The map is registered only after load has fully parsed the file, so a read
                    // or parse failure leaves the service's maps unchanged and yields ERROR.
                    AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
                    result = BROADCAST_LOADED;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    result = BROADCAST_ERROR;
                }
            }
        }

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match the answer by FILENAME and see flags
        // such as MERGE_AND_DELETE.
        resultIntent.putExtras(intent);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
