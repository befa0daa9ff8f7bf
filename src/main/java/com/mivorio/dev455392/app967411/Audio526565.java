/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of transport controls. It
 * drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays in onCreate or
 * requested from Audio526565_PlaylistManager, which hands the result back through a static cached
 * slot and a local broadcast that PlaylistManagerReceiver handles. User commands reach the
 * services as intents sent with startService, and the player reports back through local broadcasts
 * that AudioServiceReceiver turns into seek bar, time, title and button changes. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so the service fields
 * and receivers are live only between those two calls. Shuffle and repeat modes are kept in shared
 * preferences and copied onto whichever playlist the screen or the service holds.
 */
package com.mivorio.dev455392.app967411;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener: onCreate registers it on each control button, and refreshList passes
 * it to AudioListAdapter both for row taps and for building row context menus. The screen's
 * playlist and the service's current playlist are often the same logical list, and
 * isPlayingPlaylist is the test most methods use before a command or broadcast may touch the
 * service.
 */
public class Audio526565 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {


    private static boolean initialized = true;

    /**
     * Static, so a single checker is shared by every instance; it is only asked, in
     * isParentReachable, whether the "material" theme is present.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
    /**
     * Minus one marks the accent color as not yet resolved. onCreate fills it from
     * AppColorResolver, and the share actions turn it into text with AppColorResolver.colorName
     * when no track description is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, put back into the
     * title view in onCreate, and compared against the no_track string to tell whether a real
     * title is showing.
     */
    private String statusText;

    /**
     * The list this screen shows. It may be swapped for the service's own instance when both
     * describe the same playlist, so that index and mode changes made through either are seen by
     * both.
     */
    private Playlist playlist;
    /**
     * autoPlayTrack holds the index from the launching intent's "AutoPlayTrack" extra, with minus
     * one meaning none, and autoPlayPending asks for track 0. Whichever of onServiceConnected or
     * refreshList first finds both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private AudioCacheApi pendingRequest;
    /**
     * A ringtone, notification or alarm request waiting on a permission: the MENU_SET_* code and
     * the list position. Minus one in both means nothing is pending, and each permission outcome,
     * grant or refusal, resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so tapping the shuffle or repeat button several
     * times replaces the message instead of queuing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the plain controls; activeColor below is the tint for the shuffle and repeat
     * indicators. applyThemeColors overwrites both from the theme, and the two icon updaters
     * choose between them per mode.
     */
    private int defaultColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * serviceBound is set once the player connection reports in, while bindRequested is set as
     * soon as bindService is called. onStart binds only when both are false, so a bind still
     * waiting for its connection isn't repeated.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Switches that decide which context-menu entries onItemContextMenu adds and whether the share
     * action stays in the options menu; the matching handlers test them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;


    /**
     * Created with the activity on the main thread, so work posted from metadata task callbacks
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;


    /**
     * Taken from the service binder in onServiceConnected; null until the first connection and
     * cleared in onDestroy, so each use is guarded.
     */
    private AudioService audioService;
    /**
     * Cache service from its binder. While it is null, downloads and deletes fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The running cache reconciliation, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null while it is registered with broadcastManager; onStart
     * registers only null ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset shown in the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into trackInfoView, and onSaveInstanceState stores them so a
     * recreated activity shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while a load is under way. It is saved as a
     * parcelable so a recreated activity knows a load was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight, kept so the loading dialog's cancel listener and onDestroy can
     * stop it.
     */
    MetadataTask currentTask;
    /**
     * Volatile because the metadata listeners write it from task callbacks. It holds the URL of
     * the last live-stream status page that failed, which isNewHtml uses to skip a second fetch.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * clears it; saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the refresh action belongs in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh spinner is asked for before onCreateOptionsMenu has found the refresh
     * item; the menu code starts it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes from expandable sources, as decided by Playlist.isExpandable over
     * the track type and file arrays. It controls loading, saving and the restart handling.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * The refresh menu item; null before the menu is built or when refresh was removed from it.
     */
    private MenuItem refreshItem;

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the MENU_* action;
        // onContextItemSelected reads both back. Nothing is added when the position isn't valid
        // for the playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // With no item at the index the header is generic and only the sound and share entries
            // below are added.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                menu.add(MENU_PLAY_IMMEDIATELY, position, 0, R.string.audio_context_menu_play_now);
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
                menu.add(MENU_ENQUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_ENQUEUE_STREAM, position, 0, R.string.audio_context_menu_play_after_download);
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs a phone radio (see hasTelephony); notification and alarm
            // sounds don't.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Hands this screen's playlist to the service and asks it to play from the playlist's
            // current index, or from 0 without a playlist. The service's trackIndex is set to 0
            // here, as in every other place in this class that hands over a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent serviceIntent = new Intent(audioService.playAction(), null, Audio526565.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev455392.app967411.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as start commands, so they act on whatever it
                // is currently playing, not only on this playlist.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.pauseAction(), null, Audio526565.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.stopAction(), null, Audio526565.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn to show the new current row, and
                // nothing is played.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.previousAction(), null, Audio526565.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.nextAction(), null, Audio526565.this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and goes back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position set in onItemContextMenu; minus one marks an item
        // this activity didn't create, which goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;

        switch (menuItem.getGroupId()) {
            // Both play entries behave the same way.
            case MENU_PLAY:
            case MENU_PLAY_IMMEDIATELY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE:
                // Acts only when the service is playing this playlist and the row is playable. The
                // row itself isn't sent, so the pause applies to whatever track the service has.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.pauseAction(), null, Audio526565.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.stopAction(), null, Audio526565.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_RESTART:
                // Rewinds to the start. If the service is on this playlist, the player seeks to 0
                // and the cache's saved progress for the row's URL is zeroed; otherwise only the
                // saved progress is zeroed, and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isPlayable(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.urlAt(position), 0);
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.urlAt(position), 0);
                        refresh = true;
                    }

                    // When nothing was reset or no adapter exists, control falls through to the
                    // final return true.
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_SET_RINGTONE:
                // Each sound entry first needs the WRITE_SETTINGS grant (see canWriteSettings).
                // With it the storage permission step follows; without it the user is offered the
                // system settings screen, with the action and row remembered for onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startSetRingtoneWithPermission(MENU_SET_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        startSetRingtoneWithPermission(MENU_SET_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION, position);
                }
                break;

            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        startSetRingtoneWithPermission(MENU_SET_ALARM, position);
                    else
                        requestWriteSettingsPermission(MENU_SET_ALARM, position);
                }
                break;

            case MENU_SHARE:
                // Shares plain text built by describeItem; if that gives an empty string, the
                // accent color name is used in the listening_to text instead.
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String msg = describeItem(selectedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppColorResolver.colorName(Audio526565.this, accentColor));
                            }

                            share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    }
                    else
                        Toast.makeText(Audio526565.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (share != null)
                        startActivity(share);
                }
                break;

            case MENU_ENQUEUE_STREAM:
                // Downloads the row and plays it once the download is done. Only streamable,
                // non-live items qualify, and the play request is packed into a PendingIntent that
                // the cache service is given to fire.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && (selectedItem.isStreamable() && !selectedItem.source.isLive())) {
                        PendingIntent autoplayIntent;

                        // A fresh request code keeps this PendingIntent apart from earlier ones,
                        // since PendingIntents with equal intents and request codes are treated as
                        // one and would keep the older extras.
                        int requestCode = IdGenerator.nextId();

                        String title = selectedItem.title;

                        // The play command carries the row index, player type 0, the playlist id
                        // and the playlist manager's action prefix, so the service can find this
                        // playlist again without the activity.
                        intent = new Intent("com.mivorio.dev455392.app967411.audio.action.PLAY", null, Audio526565.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYLIST_MANAGER_PREFIX", Audio526565_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev455392.app967411.extra.TITLE", title);

                        // Add intent which will be fired to load the playlist
                        Intent loadIntent = Audio526565_PlaylistManager.createLoadIntent(Audio526565.this, "Audio526565_playlist.json");
                        // Gets its own request code for the same reason as the play intent above.
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio526565.this, IdGenerator.nextId(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        autoplayIntent = PendingIntent.getService(Audio526565.this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the autoplay intent directly. Otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same URL, autoplay
                            // flag and PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true, autoplayIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev455392.app967411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                        }
                        else {
                            // If no PendingIntent could be made, the user is told and no download
                            // starts.
                            Toast.makeText(Audio526565.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case MENU_ENQUEUE_DOWNLOAD:
                // Download only, for streamable non-live rows. A bound service is called directly
                // and the method returns at once; otherwise a DOWNLOAD intent with AUTOPLAY false
                // starts the service.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null && (selectedItem.isStreamable() && !selectedItem.source.isLive())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev455392.app967411.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", selectedItem.url);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.AUTOPLAY", false);
                        startService(intent);                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback, so nothing
                // happens while it is unbound.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.url);
                }
                break;

            case MENU_DELETE:
                // Deletes the cached copy of the row's URL, directly when bound or through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev455392.app967411.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev455392.app967411.extra.FROM_URI", selectedItem.url);
                        startService(intent);                    }
                }
                break;

            case MENU_TRACK_INFO:
                // Remembers the row and opens the loading dialog. onPrepareDialog then starts the
                // fetch for pendingItem, and showTrackInfo replaces the dialog with the result.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();

                        pendingItem = selectedItem;
                        showDialog(DIALOG_LOAD_METADATA);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the share text for one item. With a title, whichever of album, artist and year are
     * present follow it in parentheses, comma-separated and in that order: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". Remote items then get a space and
     * their URL. Without a title the URL alone is used, and a null item or one with neither gives
     * an empty string to the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear) {
                    str = title + " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist)
                            str += ", " + artist;
                        if (hasYear)
                            str += ", " + year;
                    }
                    else if (hasArtist) {
                        str += artist;
                        if (hasYear)
                            str += ", " + year;
                    }
                    else if (hasYear)
                        str += year;
                    str += ")";
                }
                else
                    str = title;

                if (item.isRemote()) {
                    if (str.length() > 0)
                        str += " ";
                    str += item.url;
                }
            }
            else {
                title = item.url;
                if (title != null && title.length() > 0)
                    str = item.url;
            }
        }

        return getString(R.string.listening_to, str);
    }

    /**
     * Sets the tints of the control bar. A textColor of minus one means none was given: a
     * toolbar_theme override supplies one from its palette, and without one defaultColor keeps its
     * earlier value. activeColor starts equal to defaultColor and becomes a tinted version when
     * the override theme exists.
     */
    private void applyThemeColors(int textColor) {
        // Set the text and icon colors
        if (textColor == -1) {
            int overrideTheme = ThemeUtils.resolveThemeAttr(Audio526565.this, R.attr.toolbar_theme);
            if (overrideTheme != 0) {
                textColor = ThemeUtils.primaryColor(ThemeUtils.loadPalette(Audio526565.this, overrideTheme));
                defaultColor = textColor;
            }
        }
        else
            defaultColor = textColor;

        // Set the default active color based on the default color
        activeColor = defaultColor;

        // See if there's an activity-specific theme overriding the tint color
        int overrideTheme = ThemeUtils.resolveThemeAttr(Audio526565.this, R.attr.toolbar_theme);
        if (overrideTheme != 0) {
            activeColor = ThemeUtils.applyTint(ThemeUtils.loadPalette(Audio526565.this, overrideTheme), defaultColor);
        }

        // Transport buttons and time labels take defaultColor; the shuffle and repeat indicators
        // take activeColor, which updateShuffleIcon and updateRepeatIcon later switch per mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(defaultColor);

        label = (TextView) findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(defaultColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null)
            label.setTextColor(defaultColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio526565_activity_title);
    }

    /**
     * The view is looked up once and cached; both time setters do nothing if the layout has no
     * such view.
     */
    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * The pause button shows only when the player is playing this playlist; afterwards exactly one
     * of play and pause is visible, when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URL that differs from the last one whose status page failed. Null gives
     * false, so no fetch starts for a live item without a URL.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from the metadata listeners, possibly off the UI thread, so the dialog work is posted
     * to handler. currentTask and pendingItem are cleared first, so neither a recreation nor a
     * cancel treats the finished load as still running.
     */
    void showTrackInfo(final AudioItem item, final IcyMetadata metadata) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed rather than dismissed, so the next request has
                    // onCreateDialog build a fresh one.
                    removeDialog(DIALOG_LOAD_METADATA);

                    String info = "";
                    // IcyMetadata.empty() is what the error paths pass, and it is compared here by
                    // identity; only a real result builds the status block.
                    if (metadata != null && metadata != IcyMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String name = metadata.getStreamName();
                        // A non-empty stream name goes under the track title after a blank line:
                        // "Title", separator, separator, then the name.
                        if (name.length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getStreamName();
                        else
                            trackInfoTitle = item.title;

                        // The status block has five lines joined by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String statusString = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListenersString = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersString = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersString = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);
                        info = statusString + separator + currentListenersString + separator + peakListenersString + separator + maxListenersString + separator + bitrateString;
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = info;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections,
                    // and the scroll offset resets so the new dialog starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_METADATA);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The three steps of the track-info callbacks: empty the dialog's texts, fill them from the
     * trackInfo fields, and clear its image.
     */
    void clearDialogStrings() {
        AudioListScreen.setTexts(trackInfoView);
    }

    void setDialogStrings() {
        AudioListScreen.setTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    void clearTrackInfoDialogImage() {
        AudioListScreen.clearImage(trackInfoView);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cl handles
     * back presses and outside touches, which reach neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl).create().show();
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to expand, so the request is remembered
     * and replayed there.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also drops any remembered request, so a later menu build doesn't start a spinner for work
     * that has finished.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so the runtime check applies only
     * from API 23 on.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the request, then asks the user whether to open the system write-settings screen for
     * this package. Yes starts that screen with REQUEST_ACTION_MANAGE_WRITE_SETTINGS so
     * onActivityResult can resume; no or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev455392.app967411");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), l, cl);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the "material" theme is present.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code isn't used: the grant is checked again directly, and
        // if it now holds, the remembered action resumes at the storage permission step.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    startSetRingtoneWithPermission(pendingRequestCode, pendingPosition);
            }
            else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen in this order: controls inflated and wired, the list and its layout
     * manager, saved state restored, launch extras read, then the playlist either built directly
     * or requested from the manager. State is restored before the playlist decision because an
     * interrupted info dialog or load changes the maximum age used for loading.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Needed before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526565_activity_title);

        // inflate the music control layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub replaces itself with the music_controls layout, after which the button lookups
        // below find the inflated views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined in the inflated layout. A failed inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // No null check: the layout must contain the recycler, and later methods use recyclerView
        // without testing it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't change the list's own size, so RecyclerView can skip re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio526565.this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColorResolver.resolveAccentColor(this);

        // True when a track-info load was running before recreation; it forces the saved playlist
        // to be loaded with a maximum age of 0 below.
        boolean gettingInfo = false;
        if (saved != null) {
            showingTrackInfo = saved.getBoolean("ShowingTrackInfo");

            // Keys here must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = saved.getString("LastBad7Html");

            pendingItem = saved.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;

            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);

            statusText = saved.getString("StatusText");
            // Puts the restored text back in the title view straight away rather than waiting for
            // the service.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = saved.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }

        // Check for args provided in the intent
        Intent intent = getIntent();
        // An "AutoPlayTrack" index asks for that track to start once both the playlist and the
        // service are available.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // With the playlist manager idle, the screen picks its own source. An expandable playlist
        // is loaded from the saved JSON file through the manager with a maximum age of 86400000
        // ms, that is 24 hours, or 0 while a track-info dialog or load is being restored; the
        // result arrives in PlaylistManagerReceiver.
        if (!Audio526565_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio526565_track_types, R.array.Audio526565_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || gettingInfo ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio526565/playlist_967411_455392_526565";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio526565_track_files, R.array.Audio526565_track_titles, R.array.Audio526565_track_descriptions, R.array.Audio526565_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            if (saved == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio526565_track_types, R.array.Audio526565_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress keeps the refresh spinner turning until PLAYLIST_EXPANDED
            // or ERROR_EXPANDING arrives.
            if (Audio526565_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // First pass with no text color; onToolbarSwatchReady may run it again with the toolbar's
        // colors.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the scroll position and play state each time the screen leaves the foreground;
     * refreshList reads the position back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A base color of minus one means no swatch: the control bar keeps its background, but the
     * text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        // Use the swatch to color the music controls
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null)
                parent.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the icon, stores the
     * mode name under REPEAT_MODE, and shows the toast only for non-empty text. The options menu
     * passes null, so its radio items change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * when the mode is SHUFFLE, then redraws the icon and stores the mode name under
     * PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold a different object for the same list, so its playlist is updated
        // separately.
        Playlist servicePlaylist = audioService != null ? audioService.currentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same instance twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF and any other unlisted mode show the plain repeat icon in activeColor. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in defaultColor, so the two "on"
     * states differ by icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the drawable and use activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * When sharing is on, the share item is pinned to the action bar with its icon; otherwise it
     * is removed. The refresh item stays only when refreshNeeded is set, and a spinner asked for
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Tears down everything onStart set up: a pending playlist save, the cache task, both bindings
     * and the three receivers. titleView and seekBar are nulled so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager isn't already saving or expanding.
        if (playlistExpandable && !Audio526565_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no list redraw
        // follows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing bindRequested together with serviceBound lets the next onStart bind again. A
        // binding still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Re-reads the player type, binds both services and registers the receivers that onStop
     * removed. refreshPlaybackUi runs before any service connection has arrived, so it shows the
     * idle bar until onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //bind to player service
        if (!serviceBound && !bindRequested) {
            // Marked before bindService so a second onStart before the connection arrives doesn't
            // bind again.
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev455392.app967411.audio.action.START", null, Audio526565.this, AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app967411.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(Audio526565.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // The player's state, now-playing text, position, track and error broadcasts, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app967411.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app967411.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app967411.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app967411.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app967411.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver has no branch for PLAYLIST_SAVED, so that one is received
            // and ignored.
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    //connect to the service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each connection. The binder exposes the service through serviceRef, whose get()
        // may give null, hence the checks. After refreshing the controls it starts the blinker if
        // this playlist is paused, then reconciles playlists: an empty service receives this
        // screen's list, and a service already on the same logical list has its instance adopted
        // by the screen and the adapter. Pending autoplay requests run next, then the mode icons
        // are redrawn.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.playerState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Check to see if we need to set the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.currentPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Handle any pending play requests
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Decides whether controls, seek bar and player broadcasts concern this screen: the service
     * exists and its current playlist is the same logical list as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.currentPlaylist());
    }

    //connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache at its working file, prefetches this screen's cache file, and starts a
        // CacheSyncTask to reconcile cache records with the playlist; this happens on every
        // connection.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.prefetch("Audio526565_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio526565.this;
            cacheTask.execute();
        }

        // pendingRequest is dropped together with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Cancels an unfinished metadata fetch, forgets the item being loaded and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    /**
     * Keys mirror those read in onCreate. pendingItem is stored only while a load is running, so
     * its absence tells onCreate that none was.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from stopped, an expandable playlist follows the manager's last status: EXPANDED
     * is expanded again, SAVED is reloaded with the 24-hour maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio526565_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The blinker may have left the time label invisible, so stopping it also forces the label
     * visible; with no label cached nothing is done.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached views. seekBar and titleView are nulled in onStop and found again on demand; the time
     * labels and buttons stay cached.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * this playlist is paused: on connection, on the Paused broadcast and after a playlist loads.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once and reschedules itself 1000 ms later only while the
     * service reports playing, so it stops by itself on pause or stop. A position of minus one
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.position();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the control bar in line with the service. The seek bar is looked up again because
     * onStop nulls it. Only when the service plays this playlist is the bar enabled and filled
     * from the service's track: maximum from the duration, title when none is shown, current and
     * total times, and the progress updater while playing. Otherwise it resets to "0:00" with the
     * no_track title and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // Set the scrubber info
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());
                    // The service's title is taken only when no title view is cached, no text was
                    // set, or the no_track text is showing, so a now-playing or error text already
                    // on screen is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.currentTitle());

                    String s;
                    int pos = audioService.position();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    // A duration of minus one shows "0:00" as the total.
                    int duration = audioService.duration();
                    if (duration != -1)
                        s = TimeFormatter.format(duration);
                    else
                        s = "0:00";
                    setTotalTime(s);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. setProgress calls from the updater and the
                        // POSITION_CHANGED broadcast also reach this listener and must not send
                        // the player back. The label follows the drag even when another playlist
                        // is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position and play state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev455392.app967411.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Title changes go through here so that statusText, which is saved and compared elsewhere,
     * matches what is shown.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * Makes row i current and asks the service to play it. The current index changes even when the
     * adapter has no item for i, in which case nothing is sent. The service gets the whole
     * playlist and the index in a PLAY command; if it isn't bound, the same intent is used to
     * bind, otherwise the controls refresh at once.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)((AudioListAdapter) adapter).getItem(i) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.playAction(), null, Audio526565.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app967411.extra.TRACK_INDEX", i);
            startService(intent);

            // Nulling the cached title view makes the next setTrackTitle look it up again.
            if (titleView != null)
                titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its place. When the service's
     * playlist doesn't match this screen's, the new list is handed over only if it is the same
     * logical playlist, and the service's current track is carried over. The player state is
     * copied as well, and with no service playlist the new one is simply handed over.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.currentPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's index is kept when the item there is still the service's
                    // current item. Otherwise that item is looked up in the new list, as an item
                    // first and then by URL: if the service's list sits at index 4 but the playing
                    // item is now index 6 of the new list, indexOf finds 6 and the new list is set
                    // to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.currentItem())) {
                        AudioItem currentItem = audioService.currentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.playerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index, in the activity's own preferences file.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored mode, SEQUENTIAL by default; Enum.valueOf throws for a name it doesn't
     * know. With preferences available the result is never null, so the playlist and service
     * fallbacks are reached only without them.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.shuffleMode();
            }
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Works like getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null) {
                mode = audioService.repeatMode();
            }
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * requestCode is a MENU_SET_* action and is reused as the runtime permission request code.
     */
    private void startSetRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Without the storage permission, the permission is requested, after a rationale dialog
        // when the platform asks for one, and the answer comes back in onRequestPermissionsResult
        // under the same MENU_SET_* code. With the permission the action runs at once and the
        // pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered code is the one onRequestPermissionsResult will
                                // switch on.
                                ActivityCompat.requestPermissions(Audio526565.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), l, cl);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the menu action to its RingtoneManager type; other codes do nothing.
            switch (requestCode) {
                case MENU_SET_RINGTONE:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_SET_NOTIFICATION:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_SET_ALARM:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;

        return hasTelephony;
    }

    /**
     * Name of the sound type for error messages. Only the three RingtoneManager types used in this
     * class are accepted; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item isn't a live stream, and the device has telephony when a ringtone is wanted, with a
     * toast for each failure. SetRingtoneService then receives the item, the playlist folder and
     * the type, and it answers through broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio526565.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio526565.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(Audio526565.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Audio526565.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Request codes 1 to 3 are the MENU_SET_* actions given to requestPermissions. An empty result
     * array runs nothing. The pending request is cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.action.LOAD", null, Audio526565.this,
                Audio526565_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME", "Audio526565_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static cached slot, which is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.action.SAVE", null, Audio526565.this,
                Audio526565_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME", "Audio526565_playlist.json");
        Audio526565_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from its sources. A fresh expander with the current modes goes into
     * the manager's cached slot, the resource array ids travel as extras, and SAVE_AFTER_EXPANDING
     * asks for the result to be saved. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio526565_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio526565/playlist_967411_455392_526565";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio526565_PlaylistManager.setCachedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526565_track_files);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526565_track_titles);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526565_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526565_track_types);
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME", "Audio526565_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Runs each time a managed dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each of artist, album, year, status
        // block and description shows its heading, divider and text only when non-empty, and the
        // title falls back to track_has_no_title.
        if (id == DIALOG_SHOW_METADATA) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_LOAD_METADATA) {
            // Starts the fetch for the remembered item. Live streams use HtmlFetchTask on the
            // status page, assets are read by AssetInfoTask through a file descriptor, and other
            // items use RemoteMetadataTask. Each reports to showTrackInfo, with empty metadata on
            // error.
            final AudioItem loadingItem = pendingItem;
            if (loadingItem != null) {
                if (loadingItem.source.isLive()) {
                    // For a live stream, the status page is fetched only when its URL differs from
                    // lastBadHtml, the last page that failed. A repeat request shows empty info at
                    // once.
                    if (isNewHtml(loadingItem.url)) {
                        pendingItem = loadingItem;
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onResult(AudioItem item, IcyMetadata metadata) {
                                showTrackInfo(loadingItem, metadata);
                            }

                            @Override
                            public void onError(AudioItem item, String message) {
                                // Remember the failing page so it isn't fetched again
                                lastBadHtml = loadingItem.url;
                                showTrackInfo(loadingItem, IcyMetadata.empty());
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        currentTask = task;
                        task.execute(loadingItem.url);
                    }
                    else
                        showTrackInfo(loadingItem, IcyMetadata.empty());
                }
                else {
                    pendingItem = loadingItem;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onResult(AudioItem item, IcyMetadata metadata) {
                            showTrackInfo(loadingItem, metadata);
                        }

                        @Override
                        public void onError(AudioItem item, String message) {
                            showTrackInfo(loadingItem, IcyMetadata.empty());
                        }
                    };

                    if (loadingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String fileName = loadingItem.url;
                            // Asset file names are relative to the playlist folder when one is
                            // set; until a recreated screen has its playlist back, that folder is
                            // the screen's own.
                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            // A null or empty folder leaves the asset name as it is; folder
                            // "Tracks" and URL "a.mp3" give "Tracks/a.mp3".
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(loadingItem, IcyMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        currentTask = task;
                        task.execute(loadingItem.url);
                    }
                }
            }
            else {
                // No item is remembered, so the progress dialog is removed in a posted step.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_METADATA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. A new trackInfoView is inflated each time the info dialog
     * is created; its OK button and cancel end the showingTrackInfo state that onSaveInstanceState
     * records.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHOW_METADATA) {
            LayoutInflater inflater = LayoutInflater.from(Audio526565.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(Audio526565.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clear the track info flag
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear the track info flag
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == DIALOG_LOAD_METADATA) {
            ProgressDialog dialog = new ProgressDialog(Audio526565.this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the running task and removes the dialog so a later request builds
            // it anew; with no task running the dialog simply closes.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_LOAD_METADATA);
                    }
                }
            });
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Items marked not handled fall through to the superclass. The shuffle items change the mode
     * and still go on to the superclass; the repeat items change the mode only when a playlist
     * exists, and otherwise go to the superclass with nothing changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        int id = menuItem.getItemId();
        // Saves the list position, then rebuilds the playlist from its sources.
        if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Audio526565.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, Audio526565.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.share) {
            // Shares the service's current title, unless it has no track or the title is the
            // no_track text, followed by the URL for remote items. Without a service track the
            // local current item is described instead, and empty text falls back to the accent
            // color name.
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.currentTitle();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackName);
                }
                AudioItem item = audioService.currentItem();
                if (item != null && item.isRemote()) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.url;
                }
            }
            else {
                if (playlist != null && playlist.currentIndex() != -1) {
                    msg = describeItem(playlist.currentItem());
                }
            }

            if (msg.length() == 0)
                msg = getString(R.string.listening_to, AppColorResolver.colorName(Audio526565.this, accentColor));

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(i);
        }
        else {
            handled = false;
        }

        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * Checks the radio item in each submenu that matches the stored mode; repeat modes not listed
     * check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and handing later playlists to
     * it. The saved list position is restored from the activity's preferences. A pending autoplay
     * plays only when the service is loading, or is paused on another playlist; it is consumed
     * either way, so a later refresh won't replay it.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new AudioListAdapter(Audio526565.this, this, this, playlist, R.layout.audio_list_row_audio526565));
        else {
            AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and
     * returns a Boolean telling onPostExecute whether any record changed. The activity is set as a
     * field before execute, and its fields are read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio526565 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = NetworkChecker.isCacheEnabled();
                boolean autoDownload = NetworkChecker.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With a player, the same walk also fixes play states. The current item counts
                    // only when the service is on this playlist; otherwise AudioItem.empty() is
                    // what each row is compared with.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.currentPlaylist());

                    AudioItem currentItem = samePlaylist ? activity.audioService.currentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    int i = 0;
                    while (i < length && !isCancelled()) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;
                            boolean currentlyPlaying = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // A downloaded record without the keep flag gets the flag when
                                // caching is on and its file exists in the cache path; otherwise
                                // its state goes back to NONE. A flagged record loses the flag
                                // when caching is off or its file can't be found.
                                if (!cacheItem.keepFlag) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = cachingEnabled && activity.cacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists();
                                        if (fileFound)
                                            activity.cacheService.setFlag(itemUrl, true);
                                        else
                                            activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        itemsChanged = true;
                                    }
                                } else {
                                    boolean valid = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists();
                                    if (!valid) {
                                        activity.cacheService.setFlag(itemUrl, false);
                                        itemsChanged = true;
                                    }
                                }

                                CacheItem.CacheState cachedState = cacheItem.state;
                                // With auto download on, queued streamable non-live items are
                                // downloaded. A PLAYING or STREAMING state left on any item that
                                // isn't the service's current one becomes STOPPED.
                                if (autoDownload && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isStreamable() && !playlistItem.source.isLive())
                                        activity.cacheService.downloadFile(playlistItem.url);
                                }
                                else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentlyPlaying) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }

                            // The item the service is on takes its state from the player:
                            // streaming playback gives STREAMING, other playback PLAYING, and
                            // pause PAUSED; any other player state leaves the record as it was.
                            if (samePlaylist && currentlyPlaying) {
                                AudioCacheService service = null;
                                CacheItem.CacheState state = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                if (service != null) {
                                    service.setStatus(itemUrl, state);
                                    itemsChanged = true;
                                }
                            }
                        }

                        i++;
                    }
                }
                else {
                    // Without a player only the file checks run, and play states are left alone.
                    int length = activity.playlist.size();
                    int i = 0;
                    while (i < length && !isCancelled()) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.url;
                            if (activity.cacheService.isDownloaded(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (!cacheItem.keepFlag) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = cachingEnabled && activity.cacheService != null &&
                                                cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists();
                                        if (fileFound)
                                            activity.cacheService.setFlag(itemUrl, true);
                                        else
                                            activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                        itemsChanged = true;
                                    }
                                } else {
                                    boolean valid = cachingEnabled && activity.cacheService != null &&
                                            cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.filePath)).exists();
                                    if (!valid) {
                                        activity.cacheService.setFlag(itemUrl, false);
                                        itemsChanged = true;
                                    }
                                }
                            }
                        }

                        i++;
                    }
                }
            }

            return new Boolean(itemsChanged);
        }

        /**
         * Redraws the list only for a finished, uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean)result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Maps the player's broadcasts onto the control bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that aren't about this activity's playlist
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev455392.app967411.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app967411.extra.PLAYER_TYPE", 0);
                // Stopped resets the bar and blanks a real title; Preparing shows the service's
                // title with the pause button; Playing refreshes the whole bar; Paused starts the
                // blinker. The list is redrawn after every state so rows show the change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.currentTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev455392.app967411.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra("com.mivorio.dev455392.app967411.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev455392.app967411.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, new text is blanked
                // unless no_track is what is showing.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.playerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev455392.app967411.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    protected static final int DIALOG_SHOW_METADATA = 2;
    protected static final int DIALOG_LOAD_METADATA = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the MENU_SET_* values
     * that serve as permission request codes.
     */
    protected static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Group ids of the row context menu. The first three also serve as permission request codes,
     * which is how onRequestPermissionsResult knows which sound type to set.
     */
    protected static final int MENU_SET_RINGTONE = 1;
    protected static final int MENU_SET_NOTIFICATION = 2;
    protected static final int MENU_SET_ALARM = 3;
    protected static final int MENU_SHARE = 4;
    protected static final int MENU_TRACK_INFO = 6;
    protected static final int MENU_ENQUEUE_STREAM = 11;
    protected static final int MENU_ENQUEUE_DOWNLOAD = 12;
    protected static final int MENU_CANCEL_DOWNLOAD = 13;
    protected static final int MENU_PLAY = 14;
    protected static final int MENU_PLAY_IMMEDIATELY = 15;
    protected static final int MENU_PAUSE = 16;
    protected static final int MENU_STOP = 17;
    protected static final int MENU_RESTART = 18;
    protected static final int MENU_DELETE = 19;

    /**
     * Applies the playlist manager's results. For LOADED and EXPANDED, autoStart is worked out
     * before the new list replaces the old one, so it tells whether the service was empty or on
     * the previous version of this list. The new list gets the stored modes, is synced to the
     * service and shown; only LOADED saves it again, since an expansion is asked to save itself.
     * NOT_LOADED starts an expansion, and of the errors only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoStart = audioService != null &&
                        (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio526565_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.playerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = audioService != null &&
                        (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio526565_PlaylistManager.getCachedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was found.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev455392.app967411.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev455392.app967411.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
