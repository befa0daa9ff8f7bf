package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. A playlist is
 * built from the screen's four string arrays (files, titles, descriptions, types); an entry of type
 * "podcast" is an RSS feed whose audio enclosures become tracks when the playlist is expanded.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a next request, TRACK_ENDED the end of the current track. Only an ended track is
     * repeated by ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandMode { AUTOMATIC }

    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PODCAST = "podcast";

    /**
     * The owning screen's class name. Playlists with the same id are the same playlist.
     */
    public String id;
    public String name;
    /**
     * The assets folder of the asset tracks: the simple name of the owning screen.
     */
    public String folder;
    public int currentIndex = -1;
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * The play order under SHUFFLE: positions in items. Null until shuffle() is called.
     */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.folder = id != null ? id.substring(id.lastIndexOf('.') + 1) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String urlAt(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int i) {
        String url = urlAt(i);
        return url != null && url.length() > 0;
    }

    public int currentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int i) {
        if (isValidIndex(i))
            currentIndex = i;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex());
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Draws a new random play order. The current track keeps playing and comes first in it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex())
                positions.add(i);
        }
        Collections.shuffle(positions);
        if (currentIndex() != -1)
            positions.add(0, currentIndex());
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = positions.get(i);
    }

    /**
     * Moves to the next track. Returns false, leaving the current track as it is, when the playlist
     * is at its end and does not repeat.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex() != -1)
            return true;
        return step(1);
    }

    /**
     * Moves to the track before; at the first track only ALL_TRACKS wraps round to the last.
     */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        int[] playOrder = playOrder();
        int at = -1;
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex())
                at = i;
        }
        int next = at == -1 ? 0 : at + direction;
        if (next < 0 || next >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = next < 0 ? playOrder.length - 1 : 0;
        }
        currentIndex = playOrder[next];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size())
                shuffle();
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
            sequential[i] = i;
        return sequential;
    }

    /**
     * Playlists are shared between the screens and AudioService, which touch them only on the main
     * thread; the managers build new ones on their worker threads instead.
     */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("A shared playlist is used off the main thread");
    }

    /**
     * True when an entry of the arrays is a podcast feed, so the playlist has to be expanded.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("url", item.url).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("source", item.source.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("currentIndex", currentIndex)
                .put("position", position).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                    track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
        playlist.currentIndex = json.optInt("currentIndex", -1);
        playlist.position = json.optInt("position", 0);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. lastModified is the file's time.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCELLED }

        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long lastModified;

        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and an IOException, with
         * hasFailed() true, for a file that holds no playlist. A cancel asked for meanwhile makes
         * isCancelled() true.
         */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            reading = true;
            try {
                if (!file.isFile())
                    throw new FileNotFoundException(file.getPath());
                lastModified = file.lastModified();
                String text = readText(new FileInputStream(file));
                if (isCancelRequested()) {
                    cancelled = true;
                    return;
                }
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException e) {
                failed = true;
                throw new IOException("No playlist in " + file, e);
            } finally {
                reading = false;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes to a temporary file that then replaces the old one, so a reader never sees half a
         * playlist.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelRequested()) {
                cancelled = true;
                return;
            }
            writing = true;
            try {
                File file = context.getFileStreamPath(filename);
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(playlist.toJson().toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file))
                    throw new IOException("Unable to write " + file);
                lastModified = file.lastModified();
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        public boolean isCancelRequested() {
            return cancelMode != CancelMode.NONE;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist from the four arrays of a screen. Expanding reads each podcast feed over
     * HTTP (isReading) and build() makes the playlist (isWriting); cancel() stops between tracks.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String cacheKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int position;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * A feed that cannot be read adds no tracks; the other entries still do.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = i < types.length ? types[i] : TYPE_FILE;
                if (TYPE_PODCAST.equals(type)) {
                    reading = true;
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    } finally {
                        reading = false;
                    }
                } else {
                    AudioItem.Source source = TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
                            : TYPE_STREAM.equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, source));
                }
            }
            return this;
        }

        /**
         * RSS 2.0: each item with an audio enclosure becomes a remote file track.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = null, description = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        title = description = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        String type = parser.getAttributeValue(null, "type");
                        if (type == null || type.startsWith("audio/"))
                            enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null && enclosure.length() > 0)
                            items.add(new AudioItem(enclosure, title, description, AudioItem.Source.FILE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist takes the copied index, position and modes; a shuffled one gets a new order.
         */
        public Playlist build() {
            writing = true;
            try {
                Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
                playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
                playlist.position = position;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.expandMode = expandMode;
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                return playlist;
            } finally {
                writing = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
