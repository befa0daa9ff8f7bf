/*
 * Base for the plain audio screens. On create it registers for its PlaylistManager's three
 * playlist broadcasts and asks that manager to LOAD the screen's own playlist file; when the
 * manager reports nothing loaded, the receiver asks it to EXPAND the screen's resource arrays and
 * save the result, and a loaded or expanded playlist is handed to the list adapter. A row click or
 * its context-menu entry stores the item in pendingItem and shows the loading dialog, whose
 * onPrepareDialog starts the lookup. The subclass supplies the lookup callbacks; showTrackInfo
 * closes the loading dialog and fills the info dialog through setTexts from the trackInfo fields.
 * currentTask holds the running lookup so that cancelling the wait or destroying the screen can
 * cancel it.
 */
package com.mivorio.dev455392.app967411;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The plain audio screens. Each lists its playlist through its own PlaylistManager (a load, and an
 * expand that is saved when nothing was loaded) and shows a track's info from a row's context
 * menu, through the screen's own track-info callbacks.
 */
abstract class AudioListScreen extends MivorioActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    static final int DIALOG_SHOW_METADATA = 2;
    static final int DIALOG_LOAD_METADATA = 3;
    /**
     * Group id of the context-menu entry; the entry's item id carries the row position, which
     * onContextItemSelected reads back.
     */
    private static final int MENU_TRACK_INFO = 6;
    /**
     * The extras below are named by this prefix plus FILENAME, FILES_RES_ID and the other names
     * used in the LOAD and EXPAND intents.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app967411.PlaylistManager.extra.";

    /**
     * The dialog's sections in the order setTexts takes them; the title has no heading.
     */
    private static final int[][] SECTIONS = {
            {R.id.title_text, 0, 0},
            {R.id.artist_text, R.id.artist_heading, R.id.artist_line},
            {R.id.album_text, R.id.album_heading, R.id.album_line},
            {R.id.year_text, R.id.year_heading, R.id.year_line},
            {R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line},
            {R.id.description_text, R.id.description_heading, R.id.description_line}};

    /**
     * The info dialog's texts in SECTIONS order; they outlive the dialog view, so onPrepareDialog
     * can put them back each time the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The stream whose status page failed last; it is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info was asked for; set before the loading dialog shows, and cleared by
     * showTrackInfo or by cancelling the wait.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, if any; cancelled when the wait is cancelled or the screen is destroyed.
     */
    MetadataTask currentTask;
    /**
     * The playlist the list shows; null until the manager's first broadcast.
     */
    Playlist playlist;

    /**
     * Created on the main thread, so posted results run there later, after the current dialog call
     * has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated with the info dialog; null before that dialog is first created, which setTexts and
     * clearImage allow for.
     */
    private View trackInfoView;
    private RecyclerView recyclerView;
    private PlaylistReceiver playlistReceiver;

    /**
     * The screen's PlaylistManager: its action prefix, its class and its current playlist.
     */
    abstract String managerPrefix();

    abstract Class<?> managerClass();

    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * The screen's files, titles, descriptions and types arrays.
     */
    abstract int[] trackArrays();

    /**
     * The screen's callbacks for a live stream, an asset, any other track, and a failure.
     */
    abstract HtmlFetchTask.TrackListener liveTrackListener(AudioItem item);

    abstract TrackInfoListener assetTrackListener(AudioItem item);

    abstract Runnable noLookup(AudioItem item);

    abstract Runnable errorNotifier();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // All three actions are built from the subclass's prefix, so screens with different
        // prefixes do not take each other's playlists.
        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        // Registered before the LOAD is sent, so the manager's answer cannot arrive unheard;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
        // The file name is per screen class: a class whose simple name is Foo loads and saves
        // Foo_playlist.json.
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile());
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancelling the task means its result callback does not run against this finished
        // screen's dialogs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        super.onDestroy();
    }

    private String playlistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * Nothing was loaded: the screen's arrays are expanded into a new playlist, which is saved.
     */
    private void expandPlaylist() {
        setManagerPlaylist(new Playlist.PlaylistExpander(this).build());
        // Indexes 0 to 3 hold the files, titles, descriptions and types arrays, in the order of
        // the extras below.
        int[] arrays = trackArrays();
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile());
        // Asks for the expanded playlist to be saved under the same file name the LOAD used.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is made on the first playlist; later broadcasts reuse it and only swap its
        // playlist.
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526565));
        else
            ((AudioListAdapter) adapter).setPlaylist(playlist);
    }

    @Override
    public void onItemClick(int position) {
        showTrackInfoFor(position);
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // When getItem finds no item for the row, nothing is added to the menu.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position travels as the menu item's id: row 4 gives item id 4, which
            // onContextItemSelected passes to showTrackInfoFor.
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups are left to the base class.
        if (menuItem.getGroupId() != MENU_TRACK_INFO)
            return super.onContextItemSelected(menuItem);
        showTrackInfoFor(menuItem.getItemId());
        return true;
    }

    private void showTrackInfoFor(int position) {
        // The item is fixed here; showDialog then calls onPrepareDialog, which starts the lookup
        // for it.
        pendingItem = playlist != null ? playlist.getItem(position) : null;
        if (pendingItem != null)
            showDialog(DIALOG_LOAD_METADATA);
    }

    /**
     * Runs when the loading dialog shows: a live stream's status page, an asset's tags, or for any
     * other track its title and description alone.
     */
    private void startLookup(AudioItem item) {
        if (item.source.isLive()) {
            // item.url.equals(null) is false, so before any failure every stream's page is
            // fetched; after one, that stream goes straight to an info dialog without status.
            if (!item.url.equals(lastBadHtml)) {
                HtmlFetchTask task = new HtmlFetchTask(liveTrackListener(item));
                // Kept so that cancelling the wait or destroying the screen cancels this fetch.
                currentTask = task;
                task.execute(item.url);
            } else {
                // Posted like the other results: the loading dialog is still being shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(item, IcyMetadata.empty());
                    }
                });
            }
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" as it is.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                AssetInfoTask task = new AssetInfoTask(assetTrackListener(item));
                currentTask = task;
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                // An asset that cannot be opened ends in the subclass's error callback, not in an
                // info dialog.
                handler.post(errorNotifier());
            }
        } else {
            // Tracks that are neither live nor assets get no lookup; the subclass's callback
            // decides what to show.
            handler.post(noLookup(item));
        }
    }

    /**
     * Shows a live stream's status in the info dialog; IcyMetadata.empty() shows no status.
     */
    void showTrackInfo(AudioItem item, IcyMetadata metadata) {
        // The task and pending item are cleared and the loading dialog removed before the info
        // dialog opens, so the wait is over and nothing cancels later.
        currentTask = null;
        pendingItem = null;
        removeDialog(DIALOG_LOAD_METADATA);
        clearDialogStrings();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // IcyMetadata.empty() is compared by identity, so only that shared instance means no
        // status.
        if (metadata != null && metadata != IcyMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: a track titled Jazz from a stream named Radio One gets the title Jazz, a
            // blank line, then Radio One.
            if (metadata.getStreamName().length() > 0)
                trackInfoTitle = item.title + separator + separator + metadata.getStreamName();
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate; any nonzero online value counts as online.
            trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // A stream has no tags, so these sections are empty and setTexts hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Sets the texts on the current view, if there is one; onPrepareDialog sets them again
        // when showDialog reuses or creates the dialog.
        setDialogStrings();
        showingTrackInfo = true;
        // Removes any image left from an earlier track.
        clearTrackInfoDialogImage();
        showDialog(DIALOG_SHOW_METADATA);
    }

    void clearDialogStrings() {
        // With no texts, setTexts treats every section as empty.
        setTexts(trackInfoView);
    }

    void setDialogStrings() {
        setTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void clearTrackInfoDialogImage() {
        clearImage(trackInfoView);
    }

    /**
     * Puts the title, artist, album, year, stream status and description into an info dialog's
     * view; a section without text is hidden with its heading. No texts empties the dialog.
     */
    static void setTexts(View view, String... texts) {
        // Null before the info dialog was first created; the fields still hold the texts for
        // onPrepareDialog.
        if (view == null)
            return;
        for (int i = 0; i < SECTIONS.length; i++) {
            // Missing or null texts count as empty. Example: setTexts(view, "T") shows T as the
            // title and hides the five other sections.
            String text = i < texts.length && texts[i] != null ? texts[i] : "";
            ((TextView) view.findViewById(SECTIONS[i][0])).setText(text);
            int visibility = text.length() > 0 ? View.VISIBLE : View.GONE;
            for (int j = 1; j < SECTIONS[i].length; j++) {
                // The title's row has 0 for heading and line, so no extra views are hidden for it.
                if (SECTIONS[i][j] != 0)
                    view.findViewById(SECTIONS[i][j]).setVisibility(visibility);
            }
            // The title text stays visible even when empty; each other text view is hidden along
            // with its heading and line.
            if (i > 0)
                view.findViewById(SECTIONS[i][0]).setVisibility(visibility);
        }
    }

    static void clearImage(View view) {
        if (view != null) {
            ImageView image = (ImageView) view.findViewById(R.id.track_image);
            image.setImageDrawable(null);
            // GONE, so an empty image takes no space in the dialog.
            image.setVisibility(View.GONE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHOW_METADATA) {
            // A new view for each creation of the dialog; trackInfoView then points at it, and
            // later setTexts calls fill it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing with OK and cancelling both clear showingTrackInfo.
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, closed)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_LOAD_METADATA) {
            // Shown while the lookup runs; it has no progress to report, hence indeterminate.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait cancels the fetch, so no callback opens the info dialog.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                    }
                    pendingItem = null;
                    removeDialog(DIALOG_LOAD_METADATA);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, not just the first, so the texts are refilled
        // each time.
        if (id == DIALOG_SHOW_METADATA)
            setDialogStrings();
        else if (id == DIALOG_LOAD_METADATA && pendingItem != null)
            startLookup(pendingItem);
    }

    /**
     * A loaded or expanded playlist is shown; when none could be loaded, the arrays are expanded.
     */
    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED leads to the expand, while LOADED and EXPANDED both show the manager's
            // playlist. A first start therefore goes LOAD, NOT_LOADED, EXPAND, EXPANDED, then
            // shown.
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandPlaylist();
            else if (managerPlaylist() != null)
                showPlaylist(managerPlaylist());
        }
    }
}
