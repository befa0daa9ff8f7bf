/*
 * Reads a SHOUTcast status page for a stream and turns it into IcyMetadata. read() runs on the
 * worker thread, fetches "7.html" under the stream URL with a browser User-Agent, then parses the
 * seven comma-separated fields of the page body. It moves status forward before each stage, so
 * after a failure the value left shows which stage threw. With a MetadataListener the result goes
 * through MetadataTask's reporting; with a TrackListener onPostExecute sends status and metadata
 * to it instead.
 */
package com.mivorio.dev455392.app967411;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 status page, {@code <stream>/7.html}, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * (the song title may itself hold commas), into IcyMetadata.
 */
public class HtmlFetchTask extends MetadataTask<String> {
    /** SHOUTcast v1 serves 7.html only to browsers; other clients get the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * DOTALL lets the body span lines; the lazy group stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Both called on the main thread: onStatus once with the stream URL and a code (0 parsed,
     * -1 not a status page, -3 the connection or HTTP request failed), then onTrackInfoReceived,
     * with IcyMetadata.empty() after a failure.
     */
    public interface TrackListener {
        void onTrackInfoReceived(IcyMetadata metadata);

        void onStatus(String html, int code);
    }

    private final TrackListener trackListener;
    private String streamUrl;
    private int status;

    public HtmlFetchTask(MetadataListener listener) {
        super(listener);
        trackListener = null;
    }

    public HtmlFetchTask(TrackListener listener) {
        super(null);
        trackListener = listener;
    }

    @Override
    Object read(String url) throws IOException {
        streamUrl = url;
        // A throw from fetch leaves -3, a throw from parse leaves -1; MetadataTask catches it and
        // the result is null.
        status = -3;
        String page = fetch((url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/7.html");
        status = -1;
        IcyMetadata metadata = parse(page);
        status = 0;
        return metadata;
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, including other 2xx, fails here.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + pageUrl);
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                page.append(buffer, 0, n);
            in.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static IcyMetadata parse(String page) throws IOException {
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps any commas in the title: "5,1,10,100,8,128,Artist, Song" gives
        // fields[6] = "Artist, Song". No body match gives an empty array and the same failure.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7)
            throw new IOException("Not a SHOUTcast status page");
        try {
            IcyMetadata metadata = new IcyMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // Any nonzero stream status counts as online.
            metadata.online = Integer.parseInt(fields[1].trim()) != 0 ? 1 : 0;
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            throw new IOException("Not a SHOUTcast status page");
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Null only when built with a MetadataListener; the TrackListener constructor passes null
        // to the base, whose onPostExecute would then do nothing.
        if (trackListener == null) {
            super.onPostExecute(result);
            return;
        }
        trackListener.onStatus(streamUrl, status);
        // A failed read has a null result, so the listener gets the shared empty instance rather
        // than null.
        trackListener.onTrackInfoReceived(result != null ? (IcyMetadata) result : IcyMetadata.empty());
    }
}
