/*
 * Downloads one HTTP resource into a file. Only a 2xx response whose content type is not listed as
 * unacceptable is read; the body is copied in 16 KB reads into a ".part" file beside the target,
 * with progress reported through the callback, which can also cancel. The part file is renamed to
 * the target only once the whole body is written. Otherwise it is deleted, so the target only ever
 * changes through a complete rename.
 */
package com.mivorio.dev455392.app967411;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file over HTTP.
 */
public final class FileFetcher
{
    private static final int TIMEOUT_MILLIS = 15000;

    public interface ProgressCallback
    {
        /**
         * The number of bytes between two onProgress calls.
         */
        int getMinProgressStep();

        /**
         * Returns true to cancel the fetch.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * The response's length, 0 when the server does not give one.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher()
    {
    }

    /**
     * Writes to a temporary file beside toFile and renames it to toFile once complete. A cancel
     * from the callback deletes the partial file and returns normally, leaving toFile untouched.
     */
    public static void fetch(String uri, File toFile, String acceptHeader, Collection<String> unacceptableTypes,
                             ProgressCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (acceptHeader != null && acceptHeader.length() > 0)
        {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        int code = connection.getResponseCode();
        // Any non-2xx code fails before a byte is read; the connection is dropped here because the
        // try below that disconnects it has not been entered yet.
        if (code < 200 || code >= 300)
        {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("Download of " + uri + " failed: HTTP " + code
                    + (message != null ? " " + message : ""));
        }

        try
        {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableTypes != null)
            {
                // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" becomes
                // "text/html"; entries in unacceptableTypes must be lowercase bare types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(mimeType))
                {
                    throw new IOException("Download of " + uri + " failed: unacceptable content type " + mimeType);
                }
            }

            // getContentLength gives -1 when the length is unknown (or beyond int range); clamping
            // turns that into the 0 the callback expects.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            long step = callback.getMinProgressStep();

            // Kept in the same directory as toFile so the final renameTo stays within one folder.
            File tempFile = new File(toFile.getPath() + ".part");
            boolean complete = false;
            try
            {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tempFile);
                try
                {
                    byte[] buffer = new byte[16384];
                    long bytesSoFar = 0;
                    long lastReported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                        // Counts since the last report, not read sizes: with a step of 65536 and
                        // full 16384-byte reads, onProgress fires at 65536, 131072 and so on. A
                        // step of 0 or less reports after every read.
                        if (bytesSoFar - lastReported >= step)
                        {
                            lastReported = bytesSoFar;
                            if (callback.onProgress(bytesSoFar))
                            {
                                // Returning here still runs every finally: the streams close,
                                // complete stays false so the part file is deleted, and the
                                // connection is dropped.
                                return;
                            }
                        }
                    }
                    // One last report with the full count, even if fewer than step bytes came
                    // since the previous one; a cancel here still discards the whole file.
                    if (callback.onProgress(bytesSoFar))
                    {
                        return;
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
                if (!tempFile.renameTo(toFile))
                {
                    throw new IOException("Unable to save " + toFile);
                }
                complete = true;
            }
            finally
            {
                // Reached with complete false after a cancel, a read or write error, or a failed
                // rename.
                if (!complete)
                {
                    tempFile.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
