package com.mivorio.dev455392.app967411;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The four PlaylistManager services, each started by Intent as its screen starts it, with the
 * podcast feeds served by a local server through the HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev455392.app967411.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://media.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Artwork</title><enclosure url=\"http://media.example.com/cover.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://media.example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** One manager: its screen, class, static getter and setter, and the screen's four arrays. */
    private static final class Manager {
        final String screen;
        final Class<?> type;
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        final int[] arrays;

        Manager(String screen, Class<?> type, Supplier<Playlist> get, Consumer<Playlist> set, int... arrays) {
            this.screen = screen;
            this.type = type;
            this.get = get;
            this.set = set;
            this.arrays = arrays;
        }

        String prefix() {
            return PKG + screen + ".PlaylistManager.";
        }

        String file() {
            return screen + "_playlist.json";
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager("Audio526565", Audio526565_PlaylistManager.class, Audio526565_PlaylistManager::getCachedPlaylist, Audio526565_PlaylistManager::setCachedPlaylist,
                    R.array.Audio526565_track_files, R.array.Audio526565_track_titles, R.array.Audio526565_track_descriptions, R.array.Audio526565_track_types),
            new Manager("Audio526540", Audio526540_PlaylistManager.class, Audio526540_PlaylistManager::getCurrentPlaylist, Audio526540_PlaylistManager::setCurrentPlaylist,
                    R.array.Audio526540_track_files, R.array.Audio526540_track_titles, R.array.Audio526540_track_descriptions, R.array.Audio526540_track_types),
            new Manager("Audio526643", Audio526643_PlaylistManager.class, Audio526643_PlaylistManager::getCurrentPlaylist, Audio526643_PlaylistManager::setCurrentPlaylist,
                    R.array.Audio526643_track_files, R.array.Audio526643_track_titles, R.array.Audio526643_track_descriptions, R.array.Audio526643_track_types),
            new Manager("Audio526647", Audio526647_PlaylistManager.class, Audio526647_PlaylistManager::getCurrentPlaylist, Audio526647_PlaylistManager::setCurrentPlaylist,
                    R.array.Audio526647_track_files, R.array.Audio526647_track_titles, R.array.Audio526647_track_descriptions, R.array.Audio526647_track_types)};

    private AppHost host;
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private volatile CountDownLatch requested, release;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            try {
                if (requested != null) {
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void listen(Manager m) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix() + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(Manager m, String action, String file) {
        return new Intent(m.prefix() + "action." + action, null, host.app, m.type).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expandIntent(Manager m, int[] arrays) {
        return intent(m, "EXPAND", m.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
    }

    /** Runs the intent and returns the broadcasts it gave, as "NAME STATUS". */
    private List<String> run(Manager m, Intent intent) {
        broadcasts.clear();
        host.start(intent);
        return received(m);
    }

    private List<String> received(Manager m) {
        host.settle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts)
            names.add((b.getAction().substring(m.prefix().length() + "broadcast.".length()) + " " + b.getStringExtra(EXTRA + "STATUS")).trim().replace(" null", ""));
        return names;
    }

    private String storedStatus(Manager m) {
        return host.app.getSharedPreferences(PKG + m.screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The empty playlist a screen hands its manager before an expand, with its modes and index. */
    private static Playlist seed(Manager m) {
        Playlist seed = new Playlist.PlaylistExpander(PKG + m.screen, m.screen).build();
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        seed.currentIndex = 1;
        seed.position = 1234;
        return seed;
    }

    @Test
    public void expandSaveLoadStaleNotFound() {
        for (Manager m : MANAGERS) {
            listen(m);
            m.set.accept(seed(m));
            requests.clear();
            assertEquals(m.screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expandIntent(m, m.arrays)));
            assertEquals("SAVED", storedStatus(m));
            String[] files = host.app.getResources().getStringArray(m.arrays[0]);
            String[] types = host.app.getResources().getStringArray(m.arrays[3]);
            int feeds = 0;
            for (String type : types)
                feeds += "podcast".equals(type) ? 1 : 0;
            Playlist expanded = m.get.get();
            assertEquals(m.screen, files.length - feeds + 2 * feeds, expanded.size());
            // The feed is the last entry: its audio enclosures take its place, in order
            assertEquals(feeds == 0 ? List.of() : List.of(files[files.length - 1]), requests);
            if (feeds > 0) {
                assertEquals(files.length - 1, expanded.indexOfUrl("http://media.example.com/ep1.mp3"));
                assertEquals("Episode 2", expanded.getItem(files.length).title);
                assertSame(AudioItem.Source.FILE, expanded.getItem(files.length).source);
                assertEquals(-1, expanded.indexOfUrl("http://media.example.com/cover.jpg"));
            }
            assertEquals(1, expanded.currentIndex());
            assertEquals(1234, expanded.position);
            assertSame(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertSame(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertTrue(host.app.getFileStreamPath(m.file()).isFile());

            // SAVE writes the manager's current playlist, as it is now
            expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            assertEquals(List.of("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", m.file())));

            m.set.accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), run(m, intent(m, "LOAD", m.file())));
            Playlist loaded = m.get.get();
            assertNotSame(expanded, loaded);
            assertTrue(loaded.matches(expanded));
            assertEquals(1, loaded.currentIndex());
            assertEquals(1234, loaded.position);
            assertSame(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
            assertSame(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals("FRESH", storedStatus(m));

            File file = host.app.getFileStreamPath(m.file());
            file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(m, intent(m, "LOAD", m.file())));
            assertSame(loaded, m.get.get());
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(m, intent(m, "LOAD", "missing.json")));
            assertEquals(List.of("ERROR ERROR_LOADING"), run(m, intent(m, "LOAD", "")));
            assertEquals("ERROR_LOADING", storedStatus(m));
        }
    }

    /** The feed's answer is held until the CANCEL is in; any arrays with a feed do for each manager. */
    @Test
    public void cancelDuringExpand() throws Exception {
        int[] withFeed = MANAGERS[0].arrays;
        for (Manager m : MANAGERS) {
            listen(m);
            Playlist seed = seed(m);
            m.set.accept(seed);
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            broadcasts.clear();
            host.start(expandIntent(m, withFeed));
            assertTrue(m.screen, requested.await(10, TimeUnit.SECONDS));
            host.start(intent(m, "CANCEL", null));
            release.countDown();
            assertEquals(m.screen, List.of("ERROR CANCELLED_EXPANDING"), received(m));
            assertEquals("CANCELLED_EXPANDING", storedStatus(m));
            assertSame(seed, m.get.get());
            assertFalse(host.app.getFileStreamPath(m.file()).exists());
        }
    }
}
