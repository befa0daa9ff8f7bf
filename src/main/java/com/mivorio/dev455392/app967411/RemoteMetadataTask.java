/*
 * Fetches station details for a remote url by asking its server for ICY metadata and reading only
 * the response headers, never the body. read opens one HTTP connection, sends an "Icy-MetaData: 1"
 * request header, checks the status and builds an IcyMetadata from the headers, or returns
 * IcyMetadata.empty() or throws IOException.
 */
package com.mivorio.dev455392.app967411;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a remote URL for its ICY headers (icy-name, icy-br) without reading the body. A response
 * with no icy-* header at all (a plain file) gives IcyMetadata.empty().
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    Object read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Icy-MetaData", "1");
            // getResponseCode sends the request; any status outside 200..299, such as 404, ends as
            // an IOException.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + url);

            boolean icy = false;
            // The map can hold a null key for the status line, so keys are null-checked;
            // lowercasing makes "ICY-NAME" count too.
            for (String key : connection.getHeaderFields().keySet())
                if (key != null && key.toLowerCase(Locale.US).startsWith("icy-"))
                    icy = true;
            if (!icy)
                return IcyMetadata.empty();

            IcyMetadata metadata = new IcyMetadata(connection.getHeaderField("icy-name"));
            metadata.online = 1;
            String bitrate = connection.getHeaderField("icy-br");
            // some servers send "128,128"
            metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate.split(",")[0].trim()) : 0;
            return metadata;
        } finally {
            // Runs on every path, including the throws.
            connection.disconnect();
        }
    }
}
