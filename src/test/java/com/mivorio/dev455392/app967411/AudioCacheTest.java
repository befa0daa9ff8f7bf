package com.mivorio.dev455392.app967411;

import android.app.PendingIntent;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import static com.mivorio.dev455392.app967411.CacheItem.CacheState.*;
import static com.mivorio.dev455392.app967411.FileDownloader.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * B is derived from A by replacing AudioCache, giving
     * com.mivorio.dev455392.app967411.FileDownloader.broadcast., the prefix of every
     * FileDownloader broadcast.
     */
    private static final String A = "com.mivorio.dev455392.app967411.AudioCache.", X = "com.mivorio.dev455392.app967411.extra.", B = A.replace("AudioCache", "FileDownloader") + "broadcast.";
    private static final String SAMPLE = "http://media.example.com/audio/526565/sample.mp3", OWN = "http://media.example.com/own.mp3";
    private final HttpServer server;
    /**
     * The Accept header of each request, in arrival order; a test can count these to see whether a
     * download reached the server at all.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * started opens once the first response has sent its first half; release lets held responses
     * send the rest.
     */
    private final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Volatile because it is set on the test thread and read on the server's threads.
     */
    private volatile boolean hold;
    private final String url;
    private AppHost host;
    /**
     * Every broadcast the receiver got, in arrival order; answers() and message() read from here.
     */
    private final List<Intent> got = new ArrayList<>();
    private File dir;

    /** The server, also the HTTP proxy: *.html is a page, else 4000 bytes of audio, held halfway until release if hold. */
    public AudioCacheTest() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a held exchange does not keep later requests waiting.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", x -> {
            accepts.add(x.getRequestHeaders().getFirst("Accept"));
            x.getResponseHeaders().set("Content-Type", x.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is 4000 while the body goes out in two writes of 2000, so the
            // client sees a complete body only after the second write.
            x.sendResponseHeaders(200, 4000);
            x.getResponseBody().write(new byte[2000]);
            x.getResponseBody().flush();
            started.countDown();
            try {
                // With hold false the wait is zero and the body completes at once. With hold true
                // it lasts until release or 30 seconds.
                release.await(hold ? 30 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOError(e);
            }
            x.getResponseBody().write(new byte[2000]);
            x.close();
        });
        server.start();
        url = url("/track.mp3");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** As a new process: no receivers of services earlier tests left, no cache maps in memory. */
    @Before
    public void newProcess() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // newProcess also runs midway through aSavedCacheFileGivesANewServiceTheDownloadedTrack,
        // where this reset and the new AppHost leave only the saved kept.dat to reload from.
        for (String name : "kept.dat one.dat two.dat main.dat audio_cache.dat".split(" "))
            AudioCacheService.putCacheMap(name, null);
        // This must come before registerReceiver: AppHost clears LocalBroadcastManager's instance,
        // so a receiver registered earlier would sit on the discarded manager.
        host = new AppHost();
        NetworkChecker.init(host.app); // as the app's start does
        dir = host.app.getCacheDir();
        IntentFilter filter = new IntentFilter();
        for (String action : "STATUS_CHANGE DOWNLOADED ALREADY_IN_CACHE DELETED".split(" "))
            filter.addAction(A + "broadcast." + action);
        for (String action : "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED".split(" "))
            filter.addAction(B + action);
        // An intent's categories must all be in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
    }

    /** The broadcasts from sender: each action's last word, or "status" and its STATUS. */
    private List<String> answers(String sender) {
        List<String> answers = new ArrayList<>();
        for (Intent i : got) {
            String action = i.getAction(), status = i.getStringExtra(X + "STATUS");
            // For example, A + broadcast.STATUS_CHANGE with STATUS QUEUED gives "status QUEUED",
            // and A + broadcast.DELETED gives "DELETED".
            if (action.startsWith(sender))
                answers.add(status != null ? "status " + status : action.substring(action.lastIndexOf('.') + 1));
        }
        return answers;
    }

    private Intent request(String url, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url);
        // With no destination, EXTRA_TO_PATH is left out; the error test uses this to provoke the
        // invalid-parameters answer.
        return to == null ? intent : intent.putExtra(EXTRA_TO_PATH, to.getPath());
    }

    private String message(int answer) {
        // The index counts every received broadcast from either sender, not only one sender's.
        return got.get(answer).getStringExtra(EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void fileDownloaderFetchesToAFileAndIntoADirectoryWithItsAcceptHeader() {
        File file = new File(dir, "first.bin");
        // Both requests are waiting before settle, so they run in start order and accepts.get(0)
        // belongs to this first one.
        host.start(request(url, file).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));
        run(request(url("/a/two.mp3"), dir));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), answers(B));
        assertEquals("audio/*", accepts.get(0));
        // Each file holds 4000 bytes. The directory request is expected to take its file name,
        // two.mp3, from the URL path.
        assertEquals(8000, file.length() + new File(dir, "two.mp3").length());
    }

    @Test
    public void fileDownloaderErrsOnARefusedTypeAFailedConnectionOrMissingParameters() throws Exception {
        // A port that was bound and then closed, so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        host.start(request(url("/page.html"), dir).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(asList("text/html"))));
        host.start(request("http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3", dir));
        // The missing destination makes only an ERROR, with no DOWNLOADING before it. That is why
        // the list has five entries and the three errors sit at indexes 1, 3 and 4.
        run(request(url, null));
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), answers(B));
        assertTrue(message(1).contains("text/html"));
        assertFalse(message(3).isEmpty());
        assertEquals(host.app.getString(R.string.error_invalid_parameters), message(4));
        assertFalse(new File(dir, "page.html").exists());
    }

    @Test
    public void fileDownloaderStopsOnACancelForTheUri() throws Exception {
        File file = new File(dir, "held.mp3");
        hold = true;
        host.start(request(url, file));
        // Waiting on started ensures the body is mid-transfer when the cancel is sent. Releasing
        // afterwards lets the stalled read return, so settle() does not wait out the 30 seconds.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        host.start(new Intent(ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url));
        release.countDown();
        host.settle();
        assertTrue(answers(B).contains("CANCELLED"));
        // A cancelled download must give neither success nor error and must leave no file behind.
        assertFalse(answers(B).contains("DOWNLOADED") || answers(B).contains("ERROR") || file.exists());
    }

    @Test
    public void fileDownloaderKeepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        run(request(url, file).putExtra(EXTRA_OVERWRITE, false));
        // An existing target with overwrite off gives only DOWNLOADED, with no DOWNLOADING or
        // PROGRESS, and leaves the old bytes in place.
        assertEquals(asList("DOWNLOADED"), answers(B));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    private void run(Intent intent) {
        // settle() also runs every service the started one starts in turn, such as the
        // FileDownloader intent a cache DOWNLOAD leads to.
        host.start(intent);
        host.settle();
    }

    private AudioCacheService cache() {
        // AppHost keeps one service per class, so every call within a test returns the same
        // instance until newProcess replaces the host.
        return host.service(AudioCacheService.class);
    }

    private Intent action(String name, String extra, String value) {
        // For example, action("DOWNLOAD", "FROM_URI", url) makes
        // com.mivorio.dev455392.app967411.AudioCache.action.DOWNLOAD with extra
        // com.mivorio.dev455392.app967411.extra.FROM_URI set to url.
        return new Intent(A + "action." + name, null, host.app, AudioCacheService.class).putExtra(X + extra, value);
    }

    private void download() {
        run(action("DOWNLOAD", "FROM_URI", url));
    }

    private File writeCache(String name, String url, CacheItem.CacheState state) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The path gone.mp3 names a file that no test creates, so an entry written as DOWNLOADED
        // points at a missing file.
        map.setPath(url, "gone.mp3");
        map.setStatus(url, state);
        map.save(host.app.getFileStreamPath(name));
        return host.app.getFileStreamPath(name);
    }

    @Test
    public void downloadCachesATrackOnceAndFiresItsAutoplayIntent() {
        var autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        run(action("DOWNLOAD", "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        assertEquals(asList("status QUEUED", "status DOWNLOADING", "status DOWNLOADED", "DOWNLOADED"), answers(A));
        // The shadow records the PendingIntent's broadcast, so the first recorded broadcast is
        // expected to be the autoplay one.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(4000, new File(cache().getCachePath(url)).length());
        download();
        assertTrue(answers(A).contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(asList("audio/*"), accepts);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download();
        File file = new File(cache().getCachePath(url));
        run(action("DELETE", "FROM_URI", url));
        assertTrue(answers(A).contains("DELETED"));
        assertFalse(file.exists() || cache().isCached(url));
    }

    @Test
    public void cancelDownloadCancelsTheRunningDownload() throws Exception {
        hold = true;
        // A held download would make settle() block on the worker, so each intent is handed on by
        // hand: first the one the cache service started, then the one cancelDownload leaves.
        host.start(action("DOWNLOAD", "FROM_URI", url));
        // By hand: settle() would wait for the held body.
        host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(started.await(30, TimeUnit.SECONDS));
        cache().cancelDownload(url);
        host.start(shadowOf(host.app).getNextStartedService());
        release.countDown();
        host.settle();
        assertTrue(answers(A).contains("status CANCELLED"));
        assertFalse(answers(A).contains("DOWNLOADED") || cache().isCached(url));
    }

    @Test
    public void aSavedCacheFileGivesANewServiceTheDownloadedTrack() throws Exception {
        download();
        run(action("SAVE_CACHE", "FILENAME", "kept.dat"));
        // Destroying the service and starting a new process drops everything but the saved file in
        // app storage.
        cache().onDestroy();
        newProcess();
        run(action("LOAD_CACHE", "FILENAME", "kept.dat"));
        cache().setActiveFile("kept.dat");
        assertTrue(cache().isCached(url) && new File(cache().getCachePath(url)).exists());
    }

    @Test
    public void setActiveFileSwitchesBetweenCacheFiles() {
        download(); // before any file is active: the first one takes it in
        cache().setActiveFile("one.dat");
        cache().setActiveFile("two.dat");
        // Any loading or saving work the switch started finishes before the state is checked.
        host.settle();
        assertFalse(cache().isDownloaded(url));
        cache().setActiveFile("one.dat");
        assertTrue(cache().isCached(url));
    }

    @Test
    public void prefetchMergesAnotherFileInOnceAndDeletesIt() throws Exception {
        File other = writeCache("other.dat", SAMPLE, QUEUED);
        cache().setActiveFile("main.dat");
        cache().prefetch("other.dat");
        host.settle();
        // The merged entry keeps its QUEUED state from other.dat, and the merged file is deleted.
        assertEquals(QUEUED, cache().getItem(SAMPLE).state);
        assertFalse(other.exists());
        writeCache("other.dat", OWN, QUEUED);
        cache().prefetch("other.dat");
        host.settle();
        // After one merge, a newly written other.dat is neither taken in nor deleted by a second
        // prefetch.
        assertFalse(cache().isDownloaded(OWN) || !other.exists());
    }

    @Test
    public void theScreenBindsTheCacheAtStartPrefetchesItsOwnFileAndSyncsTheList() throws Exception {
        writeCache("audio_cache.dat", SAMPLE, DOWNLOADED);
        File own = writeCache("Audio526565_cache.dat", OWN, QUEUED);
        var screen = Robolectric.buildActivity(Audio526565.class).setup();
        host.settle();
        // Right after start the entry still counts as downloaded even though gone.mp3 does not
        // exist; only the later sync checks the file.
        assertTrue(cache().isDownloaded(SAMPLE));
        assertEquals(QUEUED, cache().getItem(OWN).state);
        assertFalse(own.exists());
        screen.stop().start(); // back on screen, the sync finds the DOWNLOADED entry's file gone
        host.settle();
        assertEquals(NONE, cache().getItem(SAMPLE).state);
    }

    @Test
    public void aRowsMenuOffersTheCacheActionsThatDownloadDeleteAndPlayAfterDownload() {
        // Every source lasts 5000 ms and needs no preparation time, so the play actions succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Audio526565 screen = Robolectric.buildActivity(Audio526565.class).setup().get();
        host.settle();
        var menu = new ContextMenuBuilder(screen);
        // Row 2 is the Sample Track at SAMPLE.
        screen.recyclerView.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        // item() throws for any title it cannot find, so this loop checks that all nine actions
        // are offered.
        for (String name : "play play_now pause stop restart download play_after_download cancel_download delete".split(" "))
            item(menu, name);
        choose(screen, item(menu, "download"));
        File file = new File(cache().getCachePath(SAMPLE));
        assertTrue(cache().isCached(SAMPLE) && file.exists());
        choose(screen, item(menu, "delete"));
        assertFalse(cache().isCached(SAMPLE) || file.exists());
        choose(screen, item(menu, "play_after_download"));
        var player = host.service(AudioService.class);
        // The track plays from the cached file, not as a stream, once the download completes.
        assertTrue(cache().isCached(SAMPLE) && !player.isStreaming());
        assertEquals(SAMPLE, player.currentItem().url);
        assertEquals(AudioService.PlayerState.Playing, player.playerState());
    }

    private MenuItem item(ContextMenuBuilder menu, String name) {
        // The title comes from the string resource audio_context_menu_ plus the name, for example
        // audio_context_menu_download.
        String title = host.app.getString(host.app.getResources().getIdentifier("audio_context_menu_" + name, "string", host.app.getPackageName()));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title))
                return menu.getItem(i);
        }
        throw new AssertionError(name);
    }

    private void choose(Audio526565 screen, MenuItem item) {
        // settle() runs the download, delete or playback the chosen action starts.
        screen.onContextItemSelected(item);
        host.settle();
    }
}
