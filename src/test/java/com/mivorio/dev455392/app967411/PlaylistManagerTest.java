package com.mivorio.dev455392.app967411;

import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import static com.mivorio.dev455392.app967411.Playlist.RepeatMode.*;
import static com.mivorio.dev455392.app967411.Playlist.ShuffleMode.SHUFFLE;
import static org.junit.Assert.*;

/** The four PlaylistManager services, by Intent; feeds from a local server as proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev455392.app967411.", EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FEED = "<rss><channel><item><title>E1</title><enclosure url=\"http://m.example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><enclosure url=\"http://m.example.com/a.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><enclosure url=\"http://m.example.com/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /** tracks: the screen's entries, a feed as its two audio enclosures. */
    private record Manager(String screen, int tracks, Supplier<Playlist> get, Consumer<Playlist> set) {
        String name() { return PKG + screen + ".PlaylistManager"; }
        String file() { return screen + "_playlist.json"; }
    }

    private static final Manager[] MANAGERS = {
            new Manager("Audio526565", 6, Audio526565_PlaylistManager::getCachedPlaylist, Audio526565_PlaylistManager::setCachedPlaylist),
            new Manager("Audio526540", 4, Audio526540_PlaylistManager::getCurrentPlaylist, Audio526540_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio526643", 3, Audio526643_PlaylistManager::getCurrentPlaylist, Audio526643_PlaylistManager::setCurrentPlaylist),
            new Manager("Audio526647", 5, Audio526647_PlaylistManager::getCurrentPlaylist, Audio526647_PlaylistManager::setCurrentPlaylist)};

    private AppHost host;
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    private volatile CompletableFuture<Void> requested, release;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (requested != null && requested.complete(null))
                release.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
            exchange.sendResponseHeaders(200, FEED.length());
            exchange.getResponseBody().write(FEED.getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        for (Manager m : MANAGERS) {
            for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
                filter.addAction(m.name() + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Intent intent(Manager m, String action, String file) throws Exception {
        return new Intent(m.name() + ".action." + action, null, host.app,
                Class.forName(PKG + m.screen + "_PlaylistManager")).putExtra(EXTRA + "FILENAME", file);
    }

    private int array(String screen, String name) {
        return host.app.getResources().getIdentifier(screen + "_track_" + name, "array", host.app.getPackageName());
    }

    private Intent expand(Manager m, String arrays) throws Exception {
        Intent intent = intent(m, "EXPAND", m.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String name : "files titles descriptions track_types".split(" "))
            intent.putExtra(EXTRA + name.toUpperCase() + "_RES_ID", array(arrays, name.replace("track_", "")));
        return intent;
    }

    /** Starts the intents; the broadcasts since the last run, once settled, as "NAME STATUS". */
    private List<String> run(Intent... intents) {
        for (Intent intent : intents)
            host.start(intent);
        host.settle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts)
            names.add((b.getAction().replaceAll(".*\\.", "") + " " + b.getStringExtra(EXTRA + "STATUS")).replace(" null", ""));
        broadcasts.clear();
        return names;
    }

    /** The empty playlist a screen hands its manager to expand. */
    private static Playlist seed(Manager m) {
        Playlist seed = new Playlist.PlaylistExpander(PKG + m.screen, m.screen).build();
        seed.repeatMode = ALL_TRACKS;
        seed.shuffleMode = SHUFFLE;
        seed.position = 1234;
        seed.currentIndex = 1;
        m.set().accept(seed);
        return seed;
    }

    private static List<?> state(Playlist p) {
        return List.of(p.currentIndex(), p.position, p.repeatMode, p.shuffleMode);
    }

    @Test
    public void expandSaveLoadStaleNotFound() throws Exception {
        AudioService player = host.service(AudioService.class);
        for (Manager m : MANAGERS) {
            // The player waits for this playlist, as after a PLAY that names it
            host.start(new Intent(player.playAction(), null, host.app, AudioService.class)
                    .putExtra(PKG + "extra.TRACK_INDEX", 1).putExtra(PKG + "extra.PLAYLIST_ID", seed(m).id)
                    .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE)));
            assertEquals(m.screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(m, m.screen)));
            assertEquals("SAVED", host.app.getSharedPreferences(m.name(), 0).getString("STATUS", null));
            Playlist expanded = m.get().get();
            assertSame(m.screen, expanded, player.currentPlaylist());
            int n = expanded.size();
            assertEquals(m.tracks, n);
            if (Playlist.isExpandable(host.app, array(m.screen, "types"), array(m.screen, "files")))
                assertEquals(List.of("E1", "http://m.example.com/1.mp3", "http://m.example.com/2.mp3"),
                        List.of(expanded.getItem(n - 2).title, expanded.urlAt(n - 2), expanded.urlAt(n - 1)));
            assertEquals(List.of(1, 1234, ALL_TRACKS, SHUFFLE), state(expanded));

            // SAVE writes it as it is now; LOAD within the default day reads it
            expanded.repeatMode = ONE_TRACK;
            assertEquals(List.of("PLAYLIST_SAVED"), run(intent(m, "SAVE", m.file())));
            m.set().accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), run(intent(m, "LOAD", m.file())));
            Playlist loaded = m.get().get();
            assertTrue(loaded.matches(expanded));
            assertEquals(state(expanded), state(loaded));

            host.app.getFileStreamPath(m.file()).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(intent(m, "LOAD", m.file())));
            assertSame(loaded, m.get().get());
            assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent(m, "LOAD", "missing.json")));
            assertEquals(List.of("ERROR ERROR_LOADING"), run(intent(m, "LOAD", "")));
        }
    }

    /** The feed is held until the CANCEL is in; screens without a feed expand 526565's arrays. */
    @Test
    public void cancelDuringExpand() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist seed = seed(m);
            requested = new CompletableFuture<>();
            release = new CompletableFuture<>();
            host.start(expand(m, m.screen.equals("Audio526647") ? m.screen : "Audio526565"));
            requested.get(10, TimeUnit.SECONDS);
            host.start(intent(m, "CANCEL", null));
            release.complete(null);
            assertEquals(m.screen, List.of("ERROR CANCELLED_EXPANDING"), run());
            assertSame(seed, m.get().get());
            assertFalse(host.app.getFileStreamPath(m.file()).exists());
        }
    }
}
