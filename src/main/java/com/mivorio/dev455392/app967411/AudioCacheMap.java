package com.mivorio.dev455392.app967411;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records, keyed by track URL. The service changes it on the main thread while the
 * loader, saver and updater read or write it on their worker threads, so every access to the
 * records is synchronized. Listeners are called outside the lock.
 *
 * On disk it is one JSON object with a member per URL:
 * {"http://...": {"keepFlag": true, "state": "DOWNLOADED", "filePath": "a1b2....mp3", "progress": 0}}
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    /**
     * The entry for key, created when missing. A null key names no track and gets no entry.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null && key != null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setProgress(String key, int percent)
    {
        CacheItem item = obtain(key);
        if (item != null)
        {
            item.progress = percent;
        }
    }

    /**
     * Tells statusListener only when the state really changes. An entry that becomes CANCELLED or
     * ERROR without being kept loses its partial file, and mapListener hears how the delete went.
     */
    public void setStatus(final String key, CacheItem.CacheState status)
    {
        String partialPath = null;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (item == null || item.state == status)
            {
                return;
            }
            item.state = status;
            if ((status == CacheItem.CacheState.CANCELLED || status == CacheItem.CacheState.ERROR) && !item.keepFlag)
            {
                partialPath = getCachePath(key);
            }
        }
        if (partialPath != null && partialPath.length() > 0 && new File(partialPath).exists())
        {
            final String path = partialPath;
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleteFinished(boolean success)
                {
                    MapListener listener = mapListener;
                    if (listener != null)
                    {
                        listener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        CacheItem item = obtain(key);
        if (item != null)
        {
            item.keepFlag = flag;
        }
    }

    /**
     * path is a file name inside the cache directory, as createPath makes it.
     */
    public synchronized void setPath(String key, String path)
    {
        CacheItem item = obtain(key);
        if (item != null)
        {
            item.filePath = path;
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Never null: CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the map has a record for key, whatever its state.
     */
    public synchronized boolean isDownloaded(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when key's download is kept (keepFlag); callers check that the file is on disk.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.keepFlag;
    }

    /**
     * The absolute path for a key in the map (its filePath) or for a file name itself. Empty when
     * the key has no file yet.
     */
    public synchronized String getCachePath(String keyOrFile)
    {
        CacheItem item = items.get(keyOrFile);
        String name = item != null ? item.filePath : keyOrFile;
        if (name == null || name.length() == 0)
        {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * A new unique file name for uri, with the extension of the URL's last path segment.
     */
    public String createPath(String uri)
    {
        String name = UUID.randomUUID().toString();
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null)
        {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && dot < segment.length() - 1)
            {
                name += segment.substring(dot);
            }
        }
        return name;
    }

    /**
     * There is no Context here. Android sets java.io.tmpdir to the app's cache directory, so this
     * is "audio_cache" inside it.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * Copies the other map's records into this one. They replace records with the same key.
     */
    public void importItems(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem source = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.keepFlag = source.keepFlag;
                copy.state = source.state;
                copy.filePath = source.filePath;
                copy.progress = source.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    /**
     * Writes the map to a temporary file beside file and renames it over file, so a reader never
     * sees a half-written cache.
     */
    public void save(File file) throws IOException
    {
        byte[] data;
        try
        {
            JSONObject json = new JSONObject();
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    JSONObject record = new JSONObject();
                    record.put("keepFlag", item.keepFlag);
                    record.put("state", item.state.name());
                    record.put("filePath", item.filePath != null ? item.filePath : "");
                    record.put("progress", item.progress);
                    json.put(entry.getKey(), record);
                }
            }
            data = json.toString().getBytes("UTF-8");
        }
        catch (JSONException e)
        {
            throw new IOException(e.getMessage());
        }

        File temp = File.createTempFile("cache_", ".tmp", file.getParentFile());
        boolean renamed = false;
        try
        {
            FileOutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(data);
                out.getFD().sync();
            }
            finally
            {
                out.close();
            }
            renamed = temp.renameTo(file);
            if (!renamed)
            {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        }
        finally
        {
            if (!renamed)
            {
                temp.delete();
            }
        }
    }

    /**
     * Reads a map written by save. The map has no listeners yet.
     */
    public static AudioCacheMap load(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.keepFlag = record.optBoolean("keepFlag", false);
                item.state = CacheItem.CacheState.valueOf(record.optString("state", CacheItem.CacheState.NONE.name()));
                item.filePath = record.optString("filePath", "");
                item.progress = record.optInt("progress", 0);
                map.items.put(key, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Unreadable cache file " + file + ": " + e.getMessage());
        }
        return map;
    }
}
