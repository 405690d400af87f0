/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * as a local broadcast. It also records a status under the key STATUS in a private
 * SharedPreferences file, which other components read through the static helpers. LOAD reads a
 * stored file through PlaylistLoader and puts the result in the static currentPlaylist. EXPAND
 * builds a new playlist from currentPlaylist plus four string-array resources and can save it
 * afterwards. SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on the
 * main thread, so it can stop work that is already running on the worker.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elrebex.online13.Playlist.PlaylistExpander;
import com.elrebex.online13.Playlist.PlaylistLoader;
import com.elrebex.online13.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71870_PlaylistManager extends IntentService {
	
	/**
	 * Values up to and including ERROR are either request actions (LOAD, SAVE, EXPAND, CANCEL) or
	 * actions of result broadcasts, and every result broadcast also carries CATEGORY_DEFAULT.
	 */
	public static final String LOAD = "com.elrebex.online13.Audio71870.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_LOADED = "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String SAVE = "com.elrebex.online13.Audio71870.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_SAVED = "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXPAND = "com.elrebex.online13.Audio71870.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String CANCEL = "com.elrebex.online13.Audio71870.PlaylistManager.action.CANCEL";
	public static final String ERROR = "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These are the extra keys that request intents and result broadcasts carry; STATUS holds a
	 * PlaylistStatus name.
	 */
	public static final String PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	public static final String DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
	
	/**
	 * Fields marked volatile are written on one thread and read on another. onStartCommand and
	 * onDestroy run on the main thread, while onHandleIntent and its helpers run on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * This field is static so it outlives each service instance between intents, and callers reach
	 * it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio71870_PlaylistManager() {
		super("Audio71870_PlaylistManager");
	}
	
	/**
	 * Setting MAX_AGE_MILLISECS to 0 turns off the staleness check in loadPlaylist, which only
	 * runs when maxAgeMillis > 0. An intent without this extra falls back to a one-day limit
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio71870_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so destroying the service does not
		// cut a save short. An expander that is running or pending is always cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isRunning() || loader.isPending())) 
			loader.state = LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time, in the order they were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(FILENAME);
            	// When the extra is missing, 86400000 ms (24 hours) is used as the age limit.
            	long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Any cancellation signal, from the flag, the loader or the expander, ends the load as
            	// CANCELLED_LOADING, even if a playlist was returned.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// The STATUS extra carries whatever loadPlaylist left, such as STALE or NOT_FOUND.
            	// If the loader failed without throwing, that is still LOADING.
            	if (playlist == null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction(PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra(STATUS, this.status.name());
        			broadcast.putExtra(FILENAME, filename);
        			localBroadcastManager.sendBroadcast(broadcast);
        			return;
        		}
    			if (playlist != null) {
    				Intent broadcast = new Intent();
    				broadcast.setAction(PLAYLIST_LOADED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// currentPlaylist changes only on a successful load, so a failed load keeps
    				// the earlier playlist.
    				currentPlaylist = playlist;
    				broadcast.putExtra(FILENAME, filename);
    				broadcast.putExtra(PLAYLIST_ID, playlist.id);
    				localBroadcastManager.sendBroadcast(broadcast);
    			}
            } else if (EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist playlist = null;
            	String playlistId = currentPlaylist.id;
            	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(FILENAME);
            	boolean saveFlag = false;
            	// A filename of "" never saves. A null filename gets past this check, and
            	// savePlaylist then reports ERROR_SAVING.
            	if (!"".equals(filename)) {
            		saveFlag = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            	}
            	// This checks for a cancel that arrived before the expansion started, so no
            	// resource arrays are read.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (currentPlaylist != null) {
	            	Resources res = getResources();
            		if (res != null) {
	                	expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                	if (expander != null) {
		            		String[] files = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descriptions = res.getStringArray(descriptionsResId);
		            		String[] trackTypes = res.getStringArray(trackTypesResId);
		            		expander.title = currentPlaylist.title;
		            		expander.description = currentPlaylist.description;
		            		expander.folder = currentPlaylist.folder;
		            		expander.type = currentPlaylist.type;
		            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                	}
	            	}
            	}
            	// A cancel during addTracks or build takes priority over a playlist that was
            	// returned. If no playlist came back, the result is ERROR_EXPANDING.
            	if ((expander != null) && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	if (playlist != null) {
            		// Receives the newly built playlist. currentPlaylist is
            		// replaced only further down.
            		AudioService.onPlaylistExpanded(playlist);
            		if (playlist != null) {
            			Intent broadcast = new Intent();
            			broadcast.setAction(PLAYLIST_EXPANDED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = playlist;
            			broadcast.putExtra(PLAYLIST_ID, playlist.id);
            			localBroadcastManager.sendBroadcast(broadcast);
            		}
            		// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see that
            		// broadcast before PLAYLIST_SAVED or the save ERROR.
            		if (saveFlag) {
            			savePlaylist(playlist, filename);
            		}
            	}
            } else if (SAVE.equals(action)) {
            	// This saves whatever currentPlaylist holds at this moment. If it is null,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs before the intent is queued, so CANCEL acts at once even while the worker
			// is busy. The flag stays true for this instance, so later LOAD and EXPAND intents in
			// the same instance end as cancelled; SAVE does not check it.
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) 
					loader.state=LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included; when CANCEL reaches onHandleIntent
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or unreadable.
	 * The status set here tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The new loader is stored in the field so that onStartCommand and onDestroy can cancel it
		// while open or readPlaylist is running.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from when the request was
				// made. For example, with a one-day limit, a file stamped 25 hours earlier has an
				// age of 90000000 ms and is reported STALE.
				long requestTime = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader reports cancelled or failed, this returns without changing the
				// status, so it stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) { 
					return playlist; 
				}
				// A negative age means the stored timestamp is later than the request time, and
				// that case is also treated as stale.
				long ageMillis = requestTime - loader.timestamp;
				if (maxAgeMillis > 0)
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null; // Stored playlist is too old
					}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent makes it
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces the field, and because the status is SAVING, onDestroy will
		// not cancel it.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call made right after sees the new value.
		// The file name matches the one readStatus opens.
		SharedPreferences pref = getSharedPreferences("com.elrebex.online13.Audio71870.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the status that the caller set just before, so receivers can tell
        // why it failed.
        broadcast.putExtra(STATUS, status.name());
		if (filename != null) broadcast.putExtra(FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Get the current PlaylistManager status
	 * @param wrapper A ContextWrapper, e.g. an Activity or a Service
	 * @return The current PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		String STATUS = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String preferenceName = "com.elrebex.online13.Audio71870.PlaylistManager";
		SharedPreferences pref = wrapper.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS)) {
			// The stored string must be an exact PlaylistStatus constant name, because valueOf
			// throws IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// This returns true for EXPANDING as well as LOADING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// This also counts EXPANDING, because an EXPAND may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPreferencesPrefix() {
		// This is the preference file name used by setStatus and readStatus, with a trailing dot
		// added.
		return "com.elrebex.online13.Audio71870.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Callers can use this to give EXPAND and SAVE a playlist without sending a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
