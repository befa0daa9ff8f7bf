/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts that carry filename, playlist id or status
 * extras. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can query
 * progress from any ContextWrapper. The loaded or expanded playlist is kept in a static field
 * shared with getCurrentPlaylist and setCurrentPlaylist, and on success it is also handed to
 * AudioService. Cancel requests skip the queue in onStartCommand, flag the running loader or
 * expander and stop the service.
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

public class Audio526540_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.SAVE";

	/**
	 * In load ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.LOAD"]: the filename to load.<br/>
	 * In loaded (PLAYLIST_LOADED): the file from where the playlist was loaded.<br/>
	 * In save ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.SAVE"]: Save the current playlist as filename.<br/>
	 * In saved (PLAYLIST_SAVED): the file where the playlist was saved.<br/>
	 * In error (ERROR): the filename where the error occurred.<br/>
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME";

	/**
	 * In load ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.LOAD"]: the max age of the playlist in milliseconds (0 = ignore).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast actions are the getPrefix() string followed by a suffix, so receivers must
	 * register for the full concatenated action names.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * In loaded, expanded and error broadcasts: the ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * In expand ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND"]: the resource id of the file resource<br/>
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * In expand ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND"]: the resource id of the title resource<br/>
	 */  
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * In expand ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND"]: the resource id of the description resource<br/>
	 */  
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * In expand ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND"]: the resource id of the track type resource<br/>
	 */  
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * In expand ["com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.action.EXPAND"]: if the value is "true", the expanded playlist will be automatically saved after "PLAYLIST_EXPANDED" is broadcast.<br/>
	 * Defaults to "false".<br/>
	 * The filename is defined by EXTRA_FILENAME extra.<br/>
	 * The saving process will broadcast "PLAYLIST_SAVED" when it finishes. 
	 */  
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app967411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The current status of the playlist manager.
	 */  
	public static final String EXTRA_STATUS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.STATUS";

	public static String getPrefix() {
		return "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev455392.app967411.Audio526540.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives one service instance: the next intent, or another component through
	 * getCurrentPlaylist, sees the playlist last loaded, expanded or set.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster; 
	/**
	 * These volatile fields are written on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, which use them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;

	public Audio526540_PlaylistManager() {
		super(Audio526540_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist. An intent
	 * without that extra gets the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD,null,context,Audio526540_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null on cancel, failed open, stale file, missing file or IO error. All but cancel set
	 * a status; cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				long now = System.currentTimeMillis();

				playlistFile.load(this,filename);

				// On cancel it returns null without setting a status, so onHandleIntent can record
				// CANCELLED_LOADING itself.
				if(playlistFile.isCancelled()) {
					return null;
				}
				else if(playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				long fileTime = playlistFile.lastModified;
				long fileTimeDiff = now - fileTime;
				// Example: now 1,000,000 and lastModified 900,000 give a difference of 100,000,
				// which is stale for a maxAge of 60,000. A negative difference, where the file
				// time is ahead of the clock, is also stale, and a maxAge of 0 skips the check.
				if(maxAge > 0 && (fileTimeDiff < 0 || fileTimeDiff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = playlistFile.getPlaylist(this);

				// FRESH is committed before AudioService is told about the playlist, so a status
				// read during that callback already shows success.
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted value, not the field, so callers outside this service instance see the
	 * last status committed by setStatus. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Fails with ERROR_SAVING and an ERROR broadcast when the playlist is null, the filename is
	 * null or empty, or the write throws. Only a finished write reaches SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastStatus = new Intent();
					broadcastStatus.setAction(ACTION_PLAYLIST_SAVED);
					broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastStatus.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastStatus);

					// Returns early so the shared failure path below runs only when saving did not
					// complete.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the caller broadcasts or
	 * returns, and readStatus from another context sees it.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_KEY,aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field at call time, so callers set the error status first.
	 * A null filename or playlist id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastStatus = new Intent();
		broadcastStatus.setAction(ACTION_ERROR);
		broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastStatus.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastStatus.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastStatus.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==  PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status ==  PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status ==  PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. In any other status, a loader that is reading or
		// writing is flagged cancelled. An expander that is reading or writing is cancelled
		// whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if(playlistBuilder != null) {
			if(playlistBuilder.isReading() || playlistBuilder.isWriting()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. CANCEL does nothing here because it has
	 * already acted in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename;

				filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				Playlist playlist;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
				}
				// Cancellation wins over the load result: even a playlist read before the cancel
				// is discarded and reported as CANCELLED_LOADING.
				if(cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					if(playlist != null) {
						Intent broadcastStatus = new Intent();
						broadcastStatus.setAction(ACTION_PLAYLIST_LOADED);
						broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastStatus.putExtra(EXTRA_FILENAME, filename);
						broadcastStatus.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcaster.sendBroadcast(broadcastStatus);
					}
				}
				else {
					// Reached when loadPlaylist returned null. The status extra carries the status
					// it left, such as NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcastStatus = new Intent();
					broadcastStatus.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastStatus.putExtra(EXTRA_STATUS, status.name());
					broadcastStatus.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastStatus);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					String filename;
					boolean saveAfterExpanding;

					// Each id defaults to 0. getStringArray throws Resources.NotFoundException for
					// an id with no string-array resource, so callers must supply all four ids.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if(playlist != null) {
						Resources resources = this.getResources();
						if(resources != null) {
							String filesStrings[], titlesStrings[], descriptionsStrings[], trackTypesStrings[];

							playlistBuilder =new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(playlistBuilder != null) {
								filesStrings = resources.getStringArray(filesResId);
								titlesStrings = resources.getStringArray(titlesResId);
								descriptionsStrings = resources.getStringArray(descriptionsResId);
								trackTypesStrings = resources.getStringArray(trackTypesResId);

								// Copies the current index, repeat and shuffle modes and position
								// onto the builder, so this playback state can carry over into the
								// expanded playlist.
								playlistBuilder.currentIndex = playlist.currentIndex;
								playlistBuilder.repeatMode = playlist.repeatMode;
								playlistBuilder.shuffleMode = playlist.shuffleMode;
								playlistBuilder.position = playlist.position;

								expandedPlaylist = playlistBuilder.expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}

					}
					else {
						expandedPlaylist = null;
					}

					// A cancel that arrives during expand() discards the result, even if build()
					// produced a playlist.
					if(playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Order on success: store EXPANDED, hand the playlist to AudioService, replace
					// currentPlaylist, broadcast, then optionally save. Saving moves the status on
					// to SAVING, then SAVED or ERROR_SAVING.
					if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if(expandedPlaylist != null) {
							Intent broadcastStatus = new Intent();
							broadcastStatus.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastStatus.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(broadcastStatus);
						}

						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a cancel reaches
	 * a job already running on the worker. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if(playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// Still queues the intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
