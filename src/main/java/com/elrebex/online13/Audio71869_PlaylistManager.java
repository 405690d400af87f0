/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step writes its status
 * both to a volatile field and to shared preferences, so the static helpers can report progress
 * without a running instance. Load opens a file through a loader, rejects it if too old, and reads
 * it. Expand combines the current playlist's fields with four string-array resources. Save writes
 * the current playlist. The static current playlist links the steps, and cancel requests arrive on
 * the main thread and set flags the worker checks after loading or expanding.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71869_PlaylistManager extends IntentService {
	
	// Shared preferences holding the last status of the service
	static private final String PREFS_NAME = "com.elrebex.online13.Audio71869.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus enum name, written by setStatus and parsed back by
	 * readStatus with valueOf.
	 */
	static private final String PREFS_STATUS = "STATUS";

	// Actions sent to the service
	static private final String ACTION_PREFIX = "com.elrebex.online13.Audio71869.PlaylistManager.action.";
	static private final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Broadcasts sent out by the service
	static private final String BROADCAST_PREFIX = "com.elrebex.online13.Audio71869.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";
	
	// Used with ACTION_LOAD action (the filename also with the other actions and broadcasts)
	static private final String EXTRA_PREFIX = "com.elrebex.online13.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// Used with the broadcast intents
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Certain extras are passed in with broadcast intents
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Used with ACTION_EXPAND action
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand and is read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request it stays true for this instance, so a load or expand that this
	 * instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check, because isStale requires a positive limit.
	 * When the extra is missing, onHandleIntent uses one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio71869_PlaylistManager() {
		super("Audio71869_PlaylistManager");
	}
	
	/**
	 * Returns null when opening is cancelled or fails, when the file is stale, or on an I/O error.
	 * In the early-return case the status stays LOADING, since no failure status is set. Only a
	 * fresh read sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus failureStatus;
			try {
				// The time is taken before opening, so time spent in open does not add to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;  // nothing to read

				// For example, with a one-day limit of 86400000 and a timestamp two days old, age
				// is 172800000 and the file is STALE. A timestamp in the future gives a negative
				// age and is also stale.
				long age = currentTime - loader.timestamp;
				boolean isStale = (maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis);
				if (isStale) {
					failureStatus = PlaylistStatus.STALE;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}

			// The persisted failure status is what the NOT_LOADED broadcast later reports.
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Values round-trip because setStatus only
	 * stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. An IOException takes the same path after printing the stack trace. While the
	 * status is SAVING, onDestroy leaves the loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast saved status
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is the current field, so callers set the failure status first, and each
	 * caller here does.
	 */
	private void broadcastError(String filename, String requestedID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (requestedID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, requestedID);
		broadcaster.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, which survives the service's destruction. A status
	 * such as LOADING can therefore remain after the work has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every result path broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is never interrupted. A load or expansion still running or pending is marked
		// cancelled instead.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    // stop the pending load
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();    // cancel any expanding that is executing
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Depending on the action taken, an intent will be broadcast back containing one of the following:
			//   BROADCAST_PLAYLIST_LOADED
			//   BROADCAST_PLAYLIST_NOT_LOADED
			//   BROADCAST_PLAYLIST_EXPANDED
			//   BROADCAST_PLAYLIST_SAVED
			//   BROADCAST_ERROR
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist restored = loadPlaylist(filename, maxAgeMillis);
				
				// The load runs synchronously, so a cancel that arrives through onStartCommand
				// meanwhile is only noticed here, after it returns.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (restored != null) {
					if (restored != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so a receiver calling getCurrentPlaylist sees
						// the loaded playlist.
						currentPlaylist = restored;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, restored.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING if
					// the open was cancelled or failed.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String requestedID = playlist.id;
					Playlist expanded = null;
					// Missing IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so callers must
					// supply all four arrays.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. In that case savePlaylist rejects it later
					// and reports ERROR_SAVING.
					boolean save = !"".equals(intentFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// create an expander and configure it with this playlist's properties
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.source = playlist.source;
								expander.version = playlist.version;
								
								// expand the tracks
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, requestedID);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);

						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						
						// Saving happens after the expanded broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, intentFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, requestedID);
					}
					return;
				}
				// Reached only when there is no current playlist to expand, so there is no ID to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel is handled here so it reaches the service while an earlier intent is still being handled
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy, so setting these flags
				// lets the worker's in-progress load or expansion see the cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
