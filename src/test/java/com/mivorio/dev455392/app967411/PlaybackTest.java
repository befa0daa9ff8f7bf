/*
 * The tests drive the player screen through its rows, buttons, seek bar and toolbar menu, then
 * check AudioService's state, the shown texts and which rows are activated. setUp builds the
 * screen and settles its bindings, then keeps the AudioService instance AppHost made, the one the
 * screen is bound to. Every action helper settles afterwards, so assertions see the finished
 * result. Playback time moves only through elapse(), which advances the main looper's clock.
 * players counts each MediaPlayer the shadow creates, which shows whether a resume or repeat
 * reused a player.
 */
package com.mivorio.dev455392.app967411;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio526565 and AudioService under Robolectric: every source is playable by the shadow
 * MediaPlayer, five seconds long. A local server stands in for the network (as the HTTP proxy) and
 * answers 404, so the podcast entry adds no tracks and the four tracks of the arrays are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String EXTRA = "com.mivorio.dev455392.app967411.extra.";
    private static final String SAMPLE_URL = "http://media.example.com/audio/526565/sample.mp3";

    private HttpServer server;
    private AppHost host;
    private ActivityController<Audio526565> controller;
    private Audio526565 screen;
    private AudioService service;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // The second argument is the preparation delay, zero here, so each source is ready at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio526565.class).setup();
        screen = controller.get();
        // Settling first delivers the screen's bindings and service starts before the tests begin.
        host.settle();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private View row(int position) {
        // The row must be laid out; otherwise the holder is null and this throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    private void press(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int id) {
        menu().performIdentifierAction(id, 0);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void elapse(long millis) {
        // idleFor moves the clock forward and runs every message due in that time, for example the
        // progress updates and the end of a 5000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String playing() {
        // For example, "Playing Morning Tone".
        return service.playerState() + " " + service.currentTitle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tapRow(0);
        elapse(2500);
        // The asset is there only in the playlist's folder, assets/Audio526565/.
        assertEquals("Playing Morning Tone", playing());
        assertEquals("Morning Tone", text(R.id.track_title));
        // 2500 ms shows as 0:02, so the display drops part seconds; 5000 ms shows as 0:05.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
    }

    @Test
    public void pauseThenPlayResumes() {
        tapRow(0);
        elapse(1500);
        press(R.id.pause);
        int pausedAt = service.position();
        assertEquals("Paused Morning Tone", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        press(R.id.play);
        assertEquals("Playing Morning Tone", playing());
        // One player in total shows that play resumed the paused player rather than creating a new
        // one.
        assertEquals(1, players.size());
        // pausedAt is above 1000 because 1500 ms passed before the pause.
        assertTrue(service.position() >= pausedAt && pausedAt > 1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        tapRow(0);
        press(R.id.next);
        assertEquals("Playing Evening Tone", playing());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        press(R.id.prev);
        assertEquals("Playing Morning Tone", playing());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void menuStopStops() {
        tapRow(0);
        elapse(1500);
        choose(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping clears the current row as well as the title and time.
        assertFalse(row(0).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press lands at 10% of the width and the drag ends at 60%. A progress above 2500,
        // half of the 5000 ms track, shows the drag decided the position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.1f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.6f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.6f, y, 0));
        host.settle();
        assertTrue(bar.getProgress() > 2500);
        // The seek bar works in milliseconds, the same unit as service.position().
        assertEquals(bar.getProgress(), service.position());
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void anEndedTrackAdvancesAndOneTrackRepeats() {
        tapRow(0);
        // 5500 ms passes the 5000 ms end, so the next row's track starts.
        elapse(5500);
        assertEquals("Playing Evening Tone", playing());
        assertTrue(row(1).isActivated());

        // The first press from the default gives repeat of the current track.
        press(R.id.indicator_repeat);
        elapse(5500);
        assertEquals("Playing Evening Tone", playing());
        // Three players, one each for Morning Tone, Evening Tone and the repeat of Evening Tone.
        assertEquals(3, players.size());
    }

    @Test
    public void shuffleAndRepeatButtonsSetModesThatOutliveRecreation() {
        tapRow(0);
        ColorFilter off = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        press(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        press(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The second press moves from repeat-one to repeat-all.
        press(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The modes are stored under the AudioActivity preferences name, and recreation reads them
        // back from there.
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev455392.app967411.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.repeatMode());

        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.shuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.repeatMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());

        // The cycle goes on from repeat-all to off, and one more press returns to repeat-one with
        // its icon.
        press(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        // Row 2 is Sample Track, whose URL is SAMPLE_URL.
        tapRow(2);
        choose(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample Track " + SAMPLE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackAnswersWithItsToast() {
        // Nothing has been played in this test, so the screen has no track to go to.
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        // At its start the screen expanded its playlist and saved it as Audio526565_playlist.json.
        Playlist other = new Playlist.PlaylistExpander("Other", "Other")
                .expand(new String[] { SAMPLE_URL }, new String[] { "Other" }, new String[] { "" }, new String[] { "file" }).build();
        // Another playlist is current, so the play request names a playlist that is not loaded.
        service.setPlaylist(other);
        Intent load = Audio526565_PlaylistManager.createLoadIntent(host.app, "Audio526565_playlist.json");
        Intent intent = new Intent(service.playAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio526565.class.getName())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        host.start(intent);
        // Right after the start the service has neither played nor switched playlists; it waits
        // for the load.
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals(other, service.currentPlaylist());

        // settle() runs the load intent, after which track index 1, Evening Tone, plays from the
        // loaded playlist.
        host.settle();
        assertEquals(Audio526565.class.getName(), service.currentPlaylist().id);
        assertEquals("Playing Evening Tone", playing());
    }

    @Test
    public void aSourceThatFailsGivesErrorAndStopped() {
        // setDataSource for SAMPLE_URL throws this IOException, so playback never starts and the
        // title shows the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SAMPLE_URL), new IOException("refused"));
        tapRow(2);
        assertEquals(AudioService.PlayerState.Stopped, service.playerState());
        assertEquals("Unable to play Sample Track", text(R.id.track_title));
    }
}
