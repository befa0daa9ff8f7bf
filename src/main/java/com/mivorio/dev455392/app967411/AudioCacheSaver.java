package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that file in the
 * app's files directory. The answer is a SAVED or ERROR broadcast carrying the request's extras.
 * It is started with startForegroundService, so each start puts it in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app967411.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.AudioCacheSaver.broadcast.ERROR";

    // Apart from the download notification, so leaving the foreground here does not remove it.
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes the cache, on the "audio_cache" channel, which is
     * created here when AudioCacheService has not created it yet.
     */
    static Notification foregroundNotification(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null)
            {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every startForegroundService must be followed by startForeground, even while an
        // earlier request is still being handled.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;
        if (cacheMap != null)
        {
            try
            {
                cacheMap.save(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        answer(this, result, intent);
    }

    /**
     * Leaves the foreground and broadcasts result with all the request's extras.
     */
    static void answer(Service service, String result, Intent request)
    {
        service.stopForeground(true);

        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(resultIntent);
    }
}
