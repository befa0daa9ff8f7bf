package com.mivorio.dev455392.app967411;

/**
 * One cached track, as kept by AudioCacheMap under the track's URL.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is on disk and kept.
     */
    public boolean keepFlag;
    public CacheState state = CacheState.NONE;
    /**
     * The file name inside the cache directory, empty until a download is set up.
     */
    public String filePath = "";
    public int progress;

    /**
     * The one shared item returned for unknown keys. Callers only read it.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
