/*
 * Runs playlist loading, expansion and saving on a background worker thread, and reports each
 * result to the rest of the app through local broadcasts. Callers start it with an action intent;
 * onHandleIntent dispatches on the action, and a status value is written to SharedPreferences at
 * each step so static helpers such as readStatus can query progress without binding to the
 * service. The static currentPlaylist is the playlist that loads produce and that expansions and
 * saves consume. The loader and expander live in fields so onStartCommand and onDestroy, which run
 * on the main thread, can cancel work the worker is still doing.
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

public class Audio71857_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status passed to setStatus, which also stores it. broadcastError
	 * and the not-loaded broadcast send this value, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors. It is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BCAST = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BCAST = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BCAST = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BCAST = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String ERROR_BCAST = getPackagePrefix() + "broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.elrebex.online13.Audio71857.PlaylistManager";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	
	/**
	 * Max age 0 equals NO_AGE_CHECK, so this load skips the staleness test. An intent without
	 * EXTRA_MAX_AGE would instead default to ONE_DAY in onHandleIntent.
	 */
	static Intent createLoadIntent(Context cxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio71857_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private static final long NO_AGE_CHECK = 0;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000;
	
	/**
	 * Returns null whenever no playlist is read: cancelled or failed open, stale file, missing
	 * file or read error. Each case except the cancelled or failed open also sets its own status;
	 * in that case the status stays LOADING, and the caller's cancellation check decides what
	 * happens next.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long nowTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: maxAge ONE_DAY and a timestamp 25 hours old give actualAge 90,000,000,
				// which is more than 86,400,000, so the result is STALE. A negative age, meaning a
				// timestamp later than now, is also treated as stale.
				long actualAge = nowTime - loader.timestamp;
				if(maxAge > NO_AGE_CHECK && (actualAge < NO_AGE_CHECK || actualAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent publishes it as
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
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are written only by
	 * setStatus using name(), so valueOf gets an exact constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	public static String getPackagePrefix() {
		return "com.elrebex.online13.Audio71857.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. The save loader is kept in the loader field, but onDestroy leaves it alone while
	 * the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", newstatus.name());
		editor.commit();
	}

	/**
	 * Sends the current status so receivers can tell which step failed. The filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status, not the instance field, so they work from any context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	public Audio71857_PlaylistManager() {
		super("Audio71857_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled unless a save is in progress, so a save is
		// allowed to finish writing.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Loads that carry no max age are rejected when the file is more than a day old.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading so that a cancel arriving mid-load is reported as
			// CANCELLED_LOADING, even if a playlist was read.
			if (cancelled || (loader != null  && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_LOADED_BCAST);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;				
			}
			// The status extra tells receivers why nothing loaded, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_NOT_LOADED_BCAST);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);	
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = currentPlaylist;
			String id = null;
			Playlist playlist = null;
			// Expansion needs a playlist from an earlier load or expansion. Without one, it falls
			// through to ERROR_EXPANDING.
			if (current != null) {
				id = current.id;
				// A missing id extra defaults to 0. Resource id 0 is never valid, so the later
				// getStringArray call would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				} else if (current != null) {			
					Resources rsrc = getResources();
					if (rsrc != null) {
						expander = new Playlist.PlaylistExpander(current.id,
								current.name);
						if (expander != null) {					
							String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
							String[] descs = rsrc.getStringArray(descriptionsResId);
							String[] types = rsrc.getStringArray(typesResId);
							// Metadata is copied from the current playlist so the expanded
							// playlist keeps its folder, source, version and title.
							expander.folder = current.folder;
							expander.source = current.source;
							expander.version = current.version;
							expander.title = current.title;
							playlist = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);				
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist switches to it
					// just after.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_BCAST);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// When saving follows, the status moves on from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				}
			}
			// Reached when there is no current playlist, no resources or no built playlist.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded. If none exists, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
