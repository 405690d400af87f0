/*
 * Runs playlist jobs for the audio player on the IntentService worker thread: loading a stored
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it back. Each job goes through onHandleIntent, which records a status with setStatus
 * and then reports the outcome as a local broadcast whose action starts with BROADCAST_PREFIX. The
 * status lives both in a field and in shared preferences, so other components can read it through
 * the static getStatus helpers. The loaded or expanded playlist is kept in a static field that
 * later EXPAND and SAVE jobs work on, so a LOAD or a setCurrentPlaylist call must come first.
 * Cancel requests skip the queue in onStartCommand and flag the running loader or expander.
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

public class Audio71858_PlaylistManager extends IntentService {
	
	protected final static String BROADCAST_PREFIX = "com.elrebex.online13.Audio71858.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.elrebex.online13.PlaylistManager.";
	/**
	 * Preference file that holds the last status under the key "STATUS"; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.elrebex.online13.Audio71858.PlaylistManager";

	// action
	private static final String ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD";               // extras: FILENAME, MAX_AGE_MILLISECS
	private static final String ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND";           // extras: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING
	private static final String ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE";               // extras: FILENAME
	private static final String ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL";
	
	// action extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// status extra
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	// intents
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a file of any age; an intent without this extra gets one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71858_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getBroadcastPrefix() {
		return BROADCAST_PREFIX;
	}

	private enum ManagerAction {
		LOAD, EXPAND, SAVE
	}
	
	/**
	 * Mirrors the last status written to preferences and is put into broadcasts; volatile because
	 * onDestroy reads it on the main thread while jobs set it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; EXPAND and SAVE read it, while LOAD
	 * and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset in this code, so after it is set every later
	 * LOAD and EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;


	public Audio71858_PlaylistManager() {
		super("Audio71858_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
	    		
	    		// If the loader was cancelled or failed without throwing, null is returned and the
	    		// status stays as the caller set it (LOADING).
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			
	    			// Example: now 10,000 ms and a file timestamp of 4,000 ms give an age of
	    			// 6,000; with a max age of 5,000 the file is STALE and null is returned. A
	    			// negative age, from a timestamp in the future, also counts as stale whenever
	    			// a max age is set.
	    			long age = now - loader.timestamp;
	    			if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
	    				this.setStatus(PlaylistStatus.STALE);
	    				return null;
	    			} else {
		    			playlist = loader.readPlaylist(this);
		    			this.setStatus(PlaylistStatus.FRESH);
		    			// AudioService gets the playlist before onHandleIntent stores it in
		    			// currentPlaylist and broadcasts it.
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; it lets the failure broadcast tell a missing file from an unreadable
				// one.
				setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}

		return playlist;
	}
	
	/** Returns current status stored in shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// With no stored value, as before any job has run, UNKNOWN is returned; valueOf only ever
		// sees the enum names that setStatus writes.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads preferences, so the answer reflects the last status written by any instance of the
	 * service, even after it has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = getStatus(cw);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus currentStatus = getStatus(cw);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				e.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String items) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers of the single error action can tell the
		// cause, for example ERROR_SAVING from CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (items != null) {
			// Callers pass a playlist id here, despite the parameter name.
			intent.putExtra(EXTRA_PLAYLIST_ID, items);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename) {
		boolean saved = false;
		// Both null and "" count as no filename, and either leads to ERROR_SAVING below.
		boolean hasFilename = (filename != null && !"".equals(filename));
		
		// only save a playlist if we have a valid playlist and filename
		if (playlist != null && hasFilename) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets onDestroy and cancel requests reach the loader that writes
			// the file.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

	    	try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			
			// report success
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			// error - couldn't write to file or invalid filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel running work in case we are killed; a running save is left alone
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String storeFilename;
		long maxAgeMSecs;

		if (intent != null) {
			ManagerAction action = null;
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				// The status is written before the job starts, so getStatus reports work in
				// progress while the worker is busy.
				setStatus(PlaylistStatus.LOADING);
				action = ManagerAction.LOAD;
			} else if (ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				action = ManagerAction.EXPAND;
			} else if (ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				action = ManagerAction.SAVE;
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// cancelling is handled in onStartCommand
			}
		
			

			// An ACTION_CANCEL or unknown action leaves action null, so none of the branches below
			// run for it.
			if (action == ManagerAction.LOAD) {
				storeFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (storeFilename == null || "".equals(storeFilename)) {
					// error - invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(storeFilename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(storeFilename, maxAgeMSecs);
				
				// abort everything if we've been cancelled (stopSelf(); was called) 
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Checked after loadPlaylist returns, so a cancel during reading discards the
					// result and currentPlaylist is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(storeFilename, null);
					return;
				}
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING when the loader stopped without an exception.
				if (playlist == null) {
					// couldn't load from file, report failure
					Intent failIntent = new Intent();
					failIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, storeFilename);
					broadcastManager.sendBroadcast(failIntent);
					return;
				}

				// successfully loaded - report success
				if (playlist != null) {
					Intent successIntent = new Intent();
					successIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so later EXPAND and SAVE jobs
					// act on this playlist.
					currentPlaylist = playlist;
					successIntent.putExtra(EXTRA_FILENAME, storeFilename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(successIntent);
				}
	    	} else if (action == ManagerAction.SAVE) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
	    		// reports ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);
	    	} else if (action == ManagerAction.EXPAND) {
	    		final Playlist lastPlaylist = currentPlaylist;
				if (lastPlaylist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expanding so that error broadcasts can name it even if
				// expansion fails.
				String playlistId = lastPlaylist.id;
	    		
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this check; savePlaylist then rejects it and
				// reports ERROR_SAVING after the expanded broadcast.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
	    		
				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, lastPlaylist.id);
					return;
				} else if (lastPlaylist != null) {
					// initialise
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and title and copies
						// its description, source and version, so the expanded playlist keeps that
						// metadata.
						expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
						if (expander != null) {
							// get resources
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = lastPlaylist.description;
							expander.source = lastPlaylist.source;
							expander.title = lastPlaylist.title;
							expander.version = lastPlaylist.version;


							// do the expanding
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// abort everything if we've been cancelled (stopSelf(); was called) 
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// A null result from build, or a missing Resources object, ends in ERROR_EXPANDING
				// below.
				if (expandedPlaylist != null) {
					// successfully expanded - report success
					setStatus(PlaylistStatus.EXPANDED);

	    			AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the optional save, so the save and later jobs use the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// save the expanded playlist if required
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					// expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	    	}
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests are handled here so they are not queued behind the running work
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				// Runs on the main thread while a job may be running on the worker thread, so the
				// flag and the loader and expander states are how the running job sees the
				// request.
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
		// The cancel intent still passes through super and is queued, but onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
