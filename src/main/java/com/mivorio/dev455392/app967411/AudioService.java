/*
 * Holds one playlist and at most one MediaPlayer. Start intents drive it: a PLAY resumes a paused
 * track, plays an index, or, when it names another playlist and carries a load intent, sends that
 * intent and waits. The PlaylistManager callbacks then reach the running instance on the main
 * thread, and setPlaylist starts the wanted index. play releases the old player, announces the new
 * track and title, and picks an asset, a cached file or the URL as the data source before
 * preparing asynchronously. onPrepared starts playback, onCompletion asks the playlist for the
 * next track, and onError stops and reports; setState broadcasts every state change and also
 * copies it into the playlist for the list rows.
 */
package com.mivorio.dev455392.app967411;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; every change is reported as a local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until a track plays; Preparing between prepareAsync and onPrepared; Paused is only
     * reached from Playing.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev455392.app967411.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev455392.app967411.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev455392.app967411.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev455392.app967411.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev455392.app967411.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev455392.app967411.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev455392.app967411.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev455392.app967411.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev455392.app967411.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev455392.app967411.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev455392.app967411.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app967411.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev455392.app967411.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries a PlayerState's name(), for example "Paused".
     */
    private static final String EXTRA_STATE = "com.mivorio.dev455392.app967411.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev455392.app967411.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev455392.app967411.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE";

    /**
     * The running service, for the playlist managers' static calls. Set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The index a PLAY without TRACK_INDEX plays.
     */
    public int trackIndex;

    /**
     * Bound to the main looper, so playlists delivered from a manager's worker thread are handled
     * on the same thread as the start intents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True when the data source is a URL rather than an asset or a cached file.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from the latest PLAY and echoed in every state broadcast.
     */
    private int playerType;

    /**
     * Set by a PLAY that names a playlist the service does not hold: once that playlist arrives,
     * wantedIndex plays at once.
     */
    private boolean autoStart;
    private String wantedPlaylistId;
    private int wantedIndex;

    public String playAction() {
        return ACTION_PLAY;
    }

    public String pauseAction() {
        return ACTION_PAUSE;
    }

    public String stopAction() {
        return ACTION_STOP;
    }

    public String previousAction() {
        return ACTION_PREVIOUS;
    }

    public String nextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by a PlaylistManager on its worker thread after a load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by a PlaylistManager on its worker thread after an expand.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // instance is read once into a local, so the check and the post use the same service; with
        // no running service the playlist is dropped.
        final AudioService service = instance;
        if (service == null)
            return;
        // The post moves the work to the main thread, where handlePlay also sets and reads the
        // wanted fields.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistArrived(playlist);
            }
        });
    }

    /**
     * Only the playlist a PLAY is waiting for is taken; any other load is none of the service's
     * business.
     */
    private void playlistArrived(Playlist loaded) {
        if (isWanted(loaded))
            setPlaylist(loaded);
    }

    private boolean isWanted(Playlist p) {
        // Example: after a PLAY for id "b" at index 3, a loaded playlist "a" is ignored, an empty
        // "b" is ignored too, and a non-empty "b" is taken and plays index 3.
        return autoStart && p != null && p.size() > 0 && p.id != null && p.id.equals(wantedPlaylistId);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A caller that sets the wanted playlist directly starts playback the same way as a
        // delivered one; any other playlist is stored without playing.
        if (isWanted(playlist)) {
            // The wait is cleared before play, so a second delivery of the same playlist does not
            // restart it.
            autoStart = false;
            wantedPlaylistId = null;
            play(wantedIndex);
        }
    }

    public Playlist currentPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after the broadcast manager is set, because a delivered playlist can start
        // playback, which broadcasts.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped; START_NOT_STICKY means the system does not restart the service
        // with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
                handlePlay(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_PREVIOUS.equals(action)) {
                // Plays only when previous() returns true, then plays whatever currentIndex()
                // names.
                if (playlist != null && playlist.previous())
                    play(playlist.currentIndex());
            }
            else if (ACTION_NEXT.equals(action)) {
                // Same as previous, with MANUAL as the reason, as opposed to TRACK_ENDED in
                // onCompletion.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                    play(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * A PLAY carrying PLAYLIST_ID and PLAYLIST_LOAD_INTENT for a playlist the service does not
     * hold sends the load intent and waits for that playlist instead of playing.
     */
    private void handlePlay(Intent intent) {
        // A PLAY without PLAYER_TYPE resets the type to 0.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Example: with trackIndex 5, a PLAY without TRACK_INDEX plays index 5.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);

        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: holding playlist "a", a PLAY for "b" with a load intent waits; a PLAY for "a",
        // or one without a load intent, plays from the held playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            wantedPlaylistId = playlistId;
            wantedIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, and nothing plays.
                autoStart = false;
                wantedPlaylistId = null;
            }
            // Playback starts later in setPlaylist, when the wanted playlist arrives.
            return;
        }

        // Resumes rather than restarts when the paused track has the same source and URL as the
        // item asked for; any other index or state starts over in play.
        if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        }
        else
            play(index);
    }

    private void play(int index) {
        // A missing playlist or an index without an item leaves the player, index and state as
        // they were.
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;

        // Screens hear the new index and title before preparation starts, even if it then fails.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcast(textChanged);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            switch (item.source) {
                case ASSET:
                    String folder = playlist.folder;
                    // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty
                    // folder gives "a.mp3".
                    String path = folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url;
                    AssetFileDescriptor fd = getAssets().openFd(path);
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so it is closed in finally whether or not the call succeeds.
                    try {
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    } finally {
                        fd.close();
                    }
                    break;

                case FILE:
                    // A remote file plays from the cache when a copy is on disk, and streams from
                    // its URL otherwise.
                    String cachedPath = cachedPath(item.url);
                    if (cachedPath != null)
                        player.setDataSource(cachedPath);
                    else {
                        player.setDataSource(item.url);
                        streaming = true;
                    }
                    break;

                case STREAM:
                default:
                    player.setDataSource(item.url);
                    streaming = true;
                    break;
            }
            // Preparation runs in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any of these errors from setting up the player ends in failed(), which stops and
            // reports, so the state never becomes Preparing.
            failed();
            return;
        }
        setState(PlayerState.Preparing);
    }

    /**
     * The cached copy of a remote file in the active cache, or null when there is none on disk.
     */
    private String cachedPath(String url) {
        // Reads only the active cache file's map; if no map is registered for it, nothing counts
        // as cached.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(url)) {
            String path = map.getCachePath(url);
            // The map can list a file that is no longer on disk; that case falls back to
            // streaming.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    private void pause() {
        // Pausing anything but a playing track, including one still preparing, is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Also forgets the item and the streaming flag, so currentItem() is null once stopped.
        currentItem = null;
        streaming = false;
    }

    private void failed() {
        // Read before stop(), which clears currentItem.
        String title = currentItem != null ? currentItem.title : null;
        // Stopped first: a screen clears its title on Stopped, so the message must come after.
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        // A null title is reported as an empty string.
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title != null ? title : ""));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Each prepared track starts from its beginning.
        mp.seekTo(0);
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * The playlist picks the next track by its shuffle and repeat modes; at its end the service
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void seekTo(int ms) {
        // Seeks only a playing or paused track and announces the new position; while preparing or
        // stopped the call does nothing.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int position() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 when no track is prepared.
     */
    public int duration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isLoading() {
        return state == PlayerState.Preparing;
    }

    /**
     * True while the track plays by URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasTrack() {
        // Preparing does not count, so position() and duration() read -1 until onPrepared.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public String currentTitle() {
        if (currentItem != null && currentItem.title != null)
            return currentItem.title;
        // The fallback text is used when there is no item or the item has no title.
        return getString(R.string.no_track);
    }

    public AudioItem currentItem() {
        return currentItem;
    }

    public PlayerState playerState() {
        return state;
    }

    public Playlist.ShuffleMode shuffleMode() {
        // Without a playlist the defaults are reported: sequential order and repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode repeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is kept in the playlist, not the service; without a playlist the call is
        // ignored.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Copied into the playlist, so the list adapter can mark the current row from the playlist
        // alone.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
