package com.mivorio.dev455392.app967411;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi
{
    /**
     * Told about every change of a cached track's state. key is the track's URL.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
