/*
 * Drives the track info dialog of several list screens under Robolectric. A local HttpServer
 * answers the app's HTTP requests through the JVM proxy properties, and shadowed
 * MediaMetadataRetriever tags feed asset lookups. Each test starts a screen, registers tags with
 * tag, then calls info, which opens the row's context menu, reads the dialog's six text fields and
 * closes it with OK. The arrived and release latches are shared between the test thread and the
 * server thread. They let a test hold a status page response open while it acts on the loading
 * dialog.
 */
package com.mivorio.dev455392.app967411;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * "Track info" from a row's context menu in the four screens: a live stream's SHOUTcast status
 * page, an asset's tags, a remote file's ICY headers, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The numbers here reappear in STATUS: 12 listeners with 9 unique, peak 30, max 100 and 128
     * kbps. "Artist - Song" shows up in the dialog's title field instead.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
    private static final String STATUS = "Stream is online|Listeners: 12 (9 unique)|Peak listeners: 30|Max listeners: 100|Bitrate: 128 kbps";

    /**
     * Written on the server thread and read on the test thread, hence the thread-safe list. It
     * counts how many status pages were fetched.
     */
    private final List<String> statusRequests = new CopyOnWriteArrayList<>();
    private volatile String page = STATUS_PAGE;
    /**
     * Both stay null unless a test sets them. While null, serve answers at once. Once set, serve
     * signals arrived and then waits on release.
     */
    private volatile CountDownLatch arrived, release;
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is then handed to the proxy property
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // With these proxy properties, HttpURLConnection sends plain http requests to this server
        // whatever host the app names. The request URI then carries the full URL, which serve
        // matches by its ending.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The retriever keys an fd source by the fd's identity and offset; each asset has its own offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // This frees a server thread still waiting on release, so stop is not left with a blocked
        // exchange.
        if (release != null)
            release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void serve(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        int code = 404;
        String body = "";
        // Any URL ending in /7.html counts as a status page request. Other paths, except .mp3
        // files, get an empty 404.
        if (url.endsWith("/7.html")) {
            statusRequests.add(url);
            if (arrived != null) {
                arrived.countDown();
                try {
                    // Waits at most 30 seconds, so a test that never releases cannot hang the
                    // server thread forever.
                    release.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            code = 200;
            body = page;
        } else if (url.endsWith(".mp3")) {
            exchange.getResponseHeaders().add("icy-name", "Sample FM");
            exchange.getResponseHeaders().add("icy-br", "96");
            code = 200;
            body = "ID3";
        }
        // The content length is the byte count of the UTF-8 body, and an empty body sends length
        // 0.
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Registers one tag under the data source built from the asset's descriptor, offset and
     * length. Through the transform set in setUp, the app's own lookup of the same asset resolves
     * to the same key. Calling it again for the same asset adds another key.
     */
    private void tag(String asset, int key, String value) throws IOException {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    private <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        host.settle();
        return activity;
    }

    /** Chooses "Track info" in the context menu of the row titled title, as a long press does. */
    private void chooseTrackInfo(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        int position = 0;
        // Stops at the first row whose title matches. The title must exist in the adapter.
        while (!((AudioItem) adapter.getItem(position)).title.equals(title))
            position++;
        list.scrollToPosition(position);
        // After scrollToPosition, this measure and layout pass binds the row, so
        // findViewHolderForAdapterPosition returns a holder instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem trackInfo = null;
        // If several items share the title, the last one is kept. If none match, trackInfo stays
        // null when passed on.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
                trackInfo = menu.getItem(i);
        }
        activity.onContextItemSelected(trackInfo);
    }

    /**
     * The shown info dialog's title, artist, album, year, stream and description ("" when hidden,
     * lines joined by "|"), closed with OK; null when no info dialog shows.
     */
    private String[] info(Activity activity, String title) {
        chooseTrackInfo(activity, title);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or non-AlertDialog, such as when an error toast replaces the dialog, makes
        // this return null instead of texts.
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing())
            return null;
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView view = dialog.findViewById(ids[i]);
            // Line breaks become "|". A title field holding the name, an empty line and "Artist -
            // Song" therefore reads "Example Radio||Artist - Song".
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString().replace(System.lineSeparator(), "|") : "";
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return texts;
    }

    @Test
    public void audio526565ShowsStatusPageTagsAndIcyHeaders() throws IOException {
        tag("Audio526565/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Song");
        // A bitrate tag of 64000 is expected back as "Bitrate: 64 kbps" at the end of the stream
        // field.
        tag("Audio526565/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        // Robolectric prepares a managed dialog only when it creates it: each lookup gets a new screen.
        String[] live = info(start(Audio526565.class), "Example Radio");
        assertEquals("Example Radio||Artist - Song", live[0]);
        assertEquals(STATUS, live[4]);
        assertEquals("A live SHOUTcast stream.", live[5]);

        String[] asset = info(start(Audio526565.class), "Morning Tone");
        assertEquals("Morning Tone||Dawn Song", asset[0]);
        assertTrue(asset[4], asset[4].endsWith("Bitrate: 64 kbps"));

        String[] remote = info(start(Audio526565.class), "Sample Track");
        assertEquals("Sample Track||Sample FM", remote[0]);
        // The status text is built from the .mp3 response's ICY headers: icy-br 96 gives "Bitrate:
        // 96 kbps".
        assertTrue(remote[4], remote[4].startsWith("Stream is online") && remote[4].endsWith("Bitrate: 96 kbps"));
    }

    @Test
    public void audio526565RecreatedWhileAnAssetsInfoLoadsShowsItBeforeItsPlaylistIsBack() throws IOException {
        tag("Audio526565/morning_tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn Song");
        ActivityController<Audio526565> first = Robolectric.buildActivity(Audio526565.class).setup();
        host.settle();
        chooseTrackInfo(first.get(), "Morning Tone");
        Bundle saved = new Bundle();
        // The first screen is torn down while its asset lookup may still be running. The saved
        // state must bring the result back to the new screen.
        first.saveInstanceState(saved).pause().stop().destroy();
        // Android also saves the loading dialog, which Robolectric's showDialog keeps from the screen.
        Bundle dialogs = new Bundle();
        // These keys follow the layout Activity uses to restore managed dialogs, so the new screen
        // reopens the saved dialog.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        saved.putBundle("android:savedDialogs", dialogs);
        Robolectric.buildActivity(Audio526565.class).create(saved).start().restoreInstanceState(saved);
        host.settle();
        // The dialog shown after recreation must already hold the asset's tags, even though the
        // playlist is not yet loaded again.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Morning Tone||Dawn Song", title.getText().toString().replace(System.lineSeparator(), "|"));
    }

    @Test
    public void audio526565RemembersAStatusPageThatIsNotOne() {
        // A page without the comma-separated status fields must show an empty stream field, and
        // the result is kept.
        page = "<html><body>Server busy</body></html>";
        Audio526565 activity = start(Audio526565.class);
        for (int i = 0; i < 2; i++) {
            String[] texts = info(activity, "Example Radio");
            assertEquals("Example Radio", texts[0]);
            assertEquals("", texts[4]);
        }
        // Two lookups but one request: the second lookup reuses the remembered result instead of
        // fetching again.
        assertEquals(1, statusRequests.size());
    }

    @Test
    public void audio526565CancellingTheLoadingDialogCancelsTheFetch() throws InterruptedException {
        Audio526565 activity = start(Audio526565.class);
        // The latches are set before the menu choice, so the server holds the status response
        // until the test releases it.
        arrived = new CountDownLatch(1);
        release = new CountDownLatch(1);
        chooseTrackInfo(activity, "Example Radio");
        // Once arrived counts down, the request is in flight and the loading dialog is showing.
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        loading.cancel();
        host.settle();
        // The server answers only after the cancel. The later settle then checks that no info
        // dialog replaces the closed loading one.
        release.countDown();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() == loading && !loading.isShowing());
    }

    /**
     * Each new screen's own callbacks: the live stream's listener (status page shown; a page that
     * is not one shows no status and is not fetched again), the asset's listener (artist, album,
     * year), the no-lookup runnable for a remote file, and the error runnable for an asset that
     * cannot be opened.
     */
    @Test
    public void newScreensShowTrackInfoThroughTheirOwnCallbacks() throws IOException {
        // Each row lists a screen class followed by its live stream title, asset title and remote
        // file title.
        Object[][] screens = {
                {Audio526540.class, "Example Radio Two", "Chime", "Remote Sample"},
                {Audio526643.class, "Example Radio Three", "Soft Beep", "Library Sample"},
                {Audio526647.class, "Example Talk Radio", "Podcast Intro", "Episode Zero"}};
        // Toasts accumulate across screens in one test, so the expected count rises to 1, 2 and 3
        // as each screen's missing asset fails.
        int toasts = 0;
        for (Object[] screen : screens) {
            AudioListScreen activity = start(((Class<?>) screen[0]).asSubclass(AudioListScreen.class));
            AudioItem asset = null;
            for (int i = 0; i < activity.playlist.size(); i++) {
                if (activity.playlist.getItem(i).title.equals(screen[2]))
                    asset = activity.playlist.getItem(i);
            }
            // The asset path is the playlist folder plus the item's url, which is the same path
            // the screen opens.
            String file = activity.playlist.folder + "/" + asset.url;
            tag(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            tag(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            tag(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            // The page and request list are reset per screen, because the previous screen ended
            // with the "Server busy" page.
            page = STATUS_PAGE;
            statusRequests.clear();

            String[] live = info(activity, (String) screen[1]);
            assertEquals(screen[1] + "||Artist - Song", live[0]);
            assertEquals(STATUS, live[4]);

            String[] tags = info(activity, (String) screen[2]);
            assertEquals(screen[2] + "|Tone Maker|Tones|2024|", String.join("|", tags[0], tags[1], tags[2], tags[3], tags[4]));
            assertEquals(asset.description, tags[5]);

            String[] remote = info(activity, (String) screen[3]);
            assertEquals(screen[3] + "||||", String.join("|", remote[0], remote[1], remote[2], remote[3], remote[4]));
            assertEquals("A remote file.", remote[5]);

            page = "<html><body>Server busy</body></html>";
            for (int i = 0; i < 2; i++) {
                String[] bad = info(activity, (String) screen[1]);
                assertEquals(screen[1] + "|", bad[0] + "|" + bad[4]);
            }
            // Two requests: one from the good lookup above and one from the first busy page. The
            // second busy lookup is not fetched again.
            assertEquals(2, statusRequests.size());

            // Pointing the item at a file missing from the assets makes the lookup fail, so no
            // dialog shows and a toast appears instead.
            asset.url = "missing.wav";
            assertNull(info(activity, (String) screen[2]));
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
