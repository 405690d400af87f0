/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches by action: load reads a
 * file through Playlist.PlaylistLoader and checks its age, expand builds a new playlist from
 * string-array resources with Playlist.PlaylistExpander, and save writes the current playlist
 * through a loader. Each status change is stored both in a volatile field and in private
 * SharedPreferences, so static helpers can query progress from other components. The static
 * currentPlaylist is shared across requests: a successful load or expand replaces it, and expand
 * and save read it. Cancel requests are acted on in onStartCommand rather than waiting in the
 * queue.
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

public class Audio71873_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
	 * this instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single service instance; expand and save operate on
	 * whatever the last successful load or expand stored here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 turns off the expiration check in loadPlaylist, which only applies when
	 * expirationMillis > 0. If the extra were absent, the default of one day would apply instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				ACTION_LOAD
				, null
				, context
				, Audio71873_PlaylistManager.class
				);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness or exceptions. Staleness sets STALE,
	 * a missing file sets NOT_FOUND and other I/O errors set ERROR_LOADING. Cancellation or
	 * failure leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long expirationMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age reference is taken before open, so time spent opening does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.open(Audio71873_PlaylistManager.this, filename);
				// The loader may have been cancelled from onStartCommand while open ran;
				// onHandleIntent then sees the cancelled loader and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) { // stop load requested
					return null;
				}
				long deltaTime = now - loader.timestamp;
				// Example: with a one-day limit (86,400,000 ms) and a timestamp 25 hours old,
				// deltaTime is 90,000,000, which exceeds the limit, so the result is STALE. A
				// timestamp in the future gives a negative delta and is also treated as stale.
				if (expirationMillis > 0 && (deltaTime < 0 || deltaTime > expirationMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.readPlaylist(Audio71873_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	
	
	/**
	 * Reads the persisted status, so it reflects the last write even after the service has
	 * stopped. Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	/**
	 * IntentService needs a public no-argument constructor so the system can create it; the name
	 * labels the worker thread.
	 */
	public Audio71873_PlaylistManager() {
		super("Audio71873_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_PREFIX = "com.elrebex.online13.Audio71873.PlaylistManager.";
	private static final String PREFS_NAME = "com.elrebex.online13.Audio71873.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.elrebex.online13.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * 86,400,000 ms, computed in int arithmetic, which still fits below Integer.MAX_VALUE.
	 */
	static final long oneDayMilliSecs = 1000 * 60 * 60 * 24;
	public static final long defaultPlaylistExpirationMilliSecs = oneDayMilliSecs;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The broadcaster is created here so it exists before any intent reaches onHandleIntent.
	 */
	public @Override void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	public @Override void onDestroy() {
		// While the status is SAVING, the loader is left untouched; only a pending or running load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Writes the field first, then commits synchronously, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell the cause apart; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);		
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * loader field is replaced by one wrapping the playlist, which onDestroy then sees while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio71873_PlaylistManager.this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the single worker thread, so requests are handled strictly in arrival order and
	 * never overlap.
	 */
	protected @Override void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long expirationMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultPlaylistExpirationMilliSecs);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, expirationMillis);
					// Checks three cancellation sources. The expander check can come from an
					// earlier expand handled by this same instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);		
						}		
					} else {
						// The status extra tells the cause: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed or was cancelled inside open.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);		
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already stored by an earlier load or expand in this
				// process.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// Each resource id must be supplied; the default 0 is not a valid resource,
					// and getStringArray would throw on it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist to the expander
								// before building.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.source = playlist.source;
								expander.folder = playlist.folder;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during addTracks or build wins over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);		
						}
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast on the same thread, moving the
							// status on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already in progress. The super call still queues the cancel intent, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // handled immediately instead of being queued
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
