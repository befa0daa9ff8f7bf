/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file with an age limit,
 * expanding the current playlist from string-array resources, and saving a playlist to a file.
 * Each step records its status in a volatile field and in shared preferences, so other components
 * can query it through the static helpers, and reports its outcome as a local broadcast. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * use as their input. Cancellation arrives through onStartCommand on the main thread and reaches
 * the worker through volatile flags and the live loader or expander.
 */
package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526647_PlaylistManager extends IntentService {

    /**
     * Each action selects a branch in onHandleIntent; the cancel action is also caught in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app967411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outcomes go through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.broadcast.ERROR";

    /**
     * Holds the last status written by setStatus under PREF_KEY_STATUS, which outlives this
     * service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the persisted status; broadcastError copies its name into EXTRA_STATUS, and
     * onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load or save replaces loader, and each expand replaces expander, so cancel and
     * onDestroy reach the operation that ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives the service instance: a later expand or save uses whatever an earlier
     * load or expand stored here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app967411.Audio526647.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reports the last recorded step even with no running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist (or null if there isn't one).
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A maxAge of 0 disables the age check in loadPlaylist; an intent with no age extra falls back
     * to one day there instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio526647_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

//		Note: maxAgeMillis = 0 means just load the playlist; if there is one
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio526647_PlaylistManager() {
        super("Audio526647_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every outcome is broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is left running while the status is SAVING, so a save is not interrupted when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() ||
                loader.isWriting())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isReading() || expander.isWriting())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, and nothing is read.
                if (!"".equals(playlistFilename) && playlistFilename != null) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Checked after loading, so even a loaded playlist is dropped and currentPlaylist
                // is left unchanged if cancel arrived meanwhile; a cancelled expander left from an
                // earlier expand in this instance has the same effect.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null
                        && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist see
                        // the new playlist; the status stays as loadPlaylist left it, FRESH.
                        Audio526647_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing was returned, as set by loadPlaylist, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                String playlistId = null;
                int trackTypesResId = 0;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                boolean saveAfterExpanding = false;
                String savedPlaylistFilename = "";

                // Expanding requires a current playlist; without one the branch ends with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids default to 0, so callers must supply each one for
                    // getStringArray to resolve it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, in which case a requested save reaches
                    // savePlaylist and ends with ERROR_SAVING.
                    if (!"".equals(savedPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // A cancel that arrived before expansion starts ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray
                                        (descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the playback state onto the expander so the built
                                // playlist keeps the same index, position, and repeat and shuffle
                                // modes.
                                expander.currentIndex = playlist.currentIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.position = playlist.position;

                                expandedPlaylist = expander.expand(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand discards the result even if a playlist was built, and
                    // currentPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Order on success: persist EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast, then save if requested, which sets its own
                        // SAVING and SAVED statuses and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio526647_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, savedPlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist.
     *
     * @param maxAgeMillis     the maximum playlist age: if the playlist file
     *                         is older, it is marked stale and not returned.
     *                         Zero or less skips the age check.
     * @param playlistFilename the filename.
     * @return the loaded playlist, or null.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // A loader cancelled without failing returns null with the status still LOADING;
                // the caller's cancellation check then turns that into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                
                // Example: with maxAgeMillis 86,400,000 (one day) and a file modified 25 hours ago,
                // 90,000,000 exceeds the limit, so the playlist is STALE and null is returned. A
                // negative difference, meaning a modification later than now, is also STALE.
                long timeSinceLastModified = now - loader.lastModified;
                boolean allowedAge = false;

                // Zero or a negative limit accepts a file of any age; a positive limit accepts
                // ages from 0 up to and including the limit.
                if (maxAgeMillis <= 0) {
                    allowedAge = true;
                } else if (timeSinceLastModified >= 0 && timeSinceLastModified <= maxAgeMillis) {
                    allowedAge = true;
                }

                if (allowedAge) {
                    // The playlist is built only when the age is allowed, and AudioService is told
                    // before the caller sends the loaded broadcast.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The volatile field is updated first for this instance's own checks; commit then writes
        // synchronously, so readStatus elsewhere sees the new value once this returns.
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context
                .MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // cancel takes effect here instead of waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent still goes to super.onStartCommand, where it reaches
                // onHandleIntent's empty cancel branch.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {

        // A null playlist or a null or empty filename fails without creating a loader.
        if (playlist == null || savedPlaylistFilename == null || "".equals(savedPlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savedPlaylistFilename, null);
            return;
        }

        // Needed on the expand path, where the status was EXPANDED: SAVING makes onDestroy leave
        // this loader's save running.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader, so a later cancel or onDestroy acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {
                loader.save(this, savedPlaylistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(savedPlaylistFilename, null);
            }
        }
    }

    private void broadcastError(String savedPlaylistFilename, String playlistId) {
        // The status comes from the field, so callers set it before calling; a null filename or id
        // is left out of the broadcast.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (savedPlaylistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
