package com.mivorio.dev455392.app967411;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the cache settings, for callers that have no Context at hand. Until init is
 * called there is no connection, caching is on and auto-download is off.
 */
public final class NetworkChecker
{
    private static Context appContext;

    private NetworkChecker()
    {
    }

    /**
     * Called once from MivorioActivity.onCreate. Only the application context is kept.
     */
    public static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        if (appContext == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The "cache_enabled" setting, true unless it was turned off.
     */
    public static boolean isCacheEnabled()
    {
        return appContext == null
                || PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("cache_enabled", true);
    }

    /**
     * The "auto_download" setting, off unless it was turned on.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return appContext != null
                && PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("auto_download", false);
    }
}
