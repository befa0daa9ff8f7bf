/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status saved in shared preferences. A
 * load reads a file through PlaylistLoader and checks its age, then caches the result in the
 * static cachedPlaylist and hands it to AudioService. An expand rebuilds that cached playlist from
 * four string-array resources with PlaylistExpander and can then save it, while a save writes the
 * cached playlist to a file. A cancel request is taken on the main thread in onStartCommand and
 * signals whichever loader or expander is running. Static helpers read the saved status so that
 * other components can ask whether work is in progress.
 */
package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev455392.app967411.Playlist.PlaylistExpander;
import com.mivorio.dev455392.app967411.Playlist.PlaylistLoader;
import com.mivorio.dev455392.app967411.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio526565_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Every action and broadcast name below is built from this prefix once, when the class is
	 * initialised; getActionPrefix exposes it.
	 */
	private static String actionPrefix = "com.mivorio.dev455392.app967411.Audio526565.PlaylistManager.";
	
	// Actions handled by this service
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Actions broadcast to whoever is listening

	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED"; 
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	// These constants identify the attributes to be passed to & from the PlaylistManager.
	// All of them are passed as intent "extras", accessible via standard Intent methods.
	
	// The name of the playlist file
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILENAME";  
	/**
	 * Age limit for a load in milliseconds. Zero or a negative value turns the staleness check
	 * off, and a LOAD intent without this extra gets one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.MAX_AGE_MILLISECS";  
	
	// Resource ids of the string arrays used to expand the cached playlist
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.FILES_RES_ID";  
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TITLES_RES_ID";  
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// A flag that's passed with the EXPAND call to save the expanded playlist to file.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app967411.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// This is included in broadcast messages to indicate which playlist it refers to. 
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app967411.PlaylistManager.extra.PLAYLIST_ID";

	// This is included in broadcast messages to report the current status.
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app967411.PlaylistManager.extra.STATUS";

	// The most recently loaded or expanded playlist, kept in memory.
	private static Playlist cachedPlaylist;

	// We maintain references to the loader and/or expander so that a cancel request
	// can be passed on to the load, save or expand in progress.
	private volatile PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy use them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Only a cancel request in onStartCommand sets this. The load and expand handlers read it
	 * before and after their work.
	 */
	private volatile boolean cancelled;

	// Current status; every change is also written to the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio526565_PlaylistManager() {
		super("Audio526565_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. Its max age of zero accepts the file
	 * however old it is, unlike a LOAD intent without the extra, which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio526565_PlaylistManager.ACTION_LOAD, null, context, Audio526565_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Missing,
	 * unreadable, stale and fresh each set their own status, and a failed load sets ERROR_LOADING;
	 * a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		do {
			if(loader != null) {
				try {
					// The time is taken before the load, so age is measured from when loading
					// began.
					long currentTime = System.currentTimeMillis();
					loader.load(Audio526565_PlaylistManager.this, filename);
					// Nothing is returned if loading was cancelled or did not complete
					if(!loader.isCancelled() && !loader.hasFailed()) {
						final long ageMillis = currentTime - loader.lastModified;
						// Example: with the one-day limit of 86,400,000 ms, a file modified two
						// days earlier has an age of 172,800,000 and is STALE. A modification time
						// in the future gives a negative age, which is also STALE. With a limit of
						// zero, neither case is checked.
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							playlist = null;
						}
						else {
					    	// Only a fresh playlist is built and passed to AudioService. The
					    	// caller decides whether to cache and broadcast it.
					    	playlist = loader.getPlaylist(Audio526565_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
					else if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				} 
			}
		} while (false);
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when setStatus has stored nothing yet. The stored text must be a
	 * PlaylistStatus constant name, since valueOf throws otherwise, and the preferences name must
	 * match the one in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager", MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * @param cachedPlaylist the cachedPlaylist to set
	 */
	static void setCachedPlaylist(Playlist cachedPlaylist) {
		// Lets other code supply the playlist that later EXPAND and SAVE requests work on.
		Audio526565_PlaylistManager.cachedPlaylist = cachedPlaylist;
	}

	/**
	 * The new loader is also the one a cancel request reaches. On success the status becomes SAVED
	 * and the filename is broadcast. A null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev455392.app967411.Audio526565.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit(); 
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * @return the cachedPlaylist
	 */
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * These checks read the saved status rather than the field, so they work from components that
	 * hold no reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler sends through this manager, so it must exist before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop a loader or expander that is still busy; the loader is left alone
		// while a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// Setting cancelMode is how this class stops a loader; the expander is stopped with
			// cancel().
			loader.cancelMode = CancelMode.CANCELLED;
		}
		if (expander != null) {
			if (expander.isReading()) {
				expander.cancel();
			}
			else if (expander != null && expander.isWriting()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
		// SAVE requests to this service never overlap.
		if (intent != null) {

			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// The status becomes LOADING before validation, so isLoadingOrExpanding reports
				// true while the request is handled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l); // Default 1 day
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// Loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null){
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces cachedPlaylist; a stale, missing or
							// failed file leaves the previous one in place.
							cachedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						final Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist cached by an earlier LOAD, by an EXPAND or by
				// setCachedPlaylist. Without one it fails at once.
				final Playlist currentPlaylist = cachedPlaylist;
				// The do-while(false) loop lets each failure break straight to the end of the
				// EXPAND branch.
				do {
					if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						break;
					}
					final String playlistId = currentPlaylist.id;
					// Each resource id is 0 when its extra is absent, so callers pass all four
					// string-array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
							
					// Validate playlist and resources before operating!
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						break;
					}
					else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Index, repeat mode, shuffle mode and position are copied from
								// the cached playlist into the expander before the new playlist is
								// built.
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.position = currentPlaylist.position;
								expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes)).build();
							}
						}
					}
					
					// A cancel that arrives during the expand is seen only through the expander,
					// because the cancelled check above ran before expansion started.
					if (expander != null && expander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces
						// cachedPlaylist and is broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);							
						if(expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							cachedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so listeners hear of the
						// expansion even if the save then fails.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} while (false);
			}
			else if (ACTION_SAVE.equals(action)) {
				// Note that we're saving the cached in-memory playlist, not the version on disk.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A SAVE with no cached playlist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(Audio526565_PlaylistManager.getCachedPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// loader or expander of the running request instead of waiting behind it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.cancelMode = CancelMode.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy
				// cancelling any loader or expander that is still busy.
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
