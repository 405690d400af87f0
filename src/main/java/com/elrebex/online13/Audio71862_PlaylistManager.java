/*
 * Runs playlist loading, expanding and saving as queued background jobs on the IntentService
 * worker thread, and reports each result to in-process listeners through LocalBroadcastManager.
 * onHandleIntent picks the job from the intent action. It records every step as a PlaylistStatus,
 * kept both in a field and in private SharedPreferences, so the static
 * isLoading/isSaving/isExpanding checks can read progress from any context. A LOAD result becomes
 * the static currentPlaylist, which a later EXPAND or SAVE then works on. CANCEL is handled at
 * once in onStartCommand on the main thread, and the volatile fields make those flags visible to
 * the worker thread.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71862_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service and outlives a single run. It is
	 * set only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread. It is never reset,
	 * so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	

	public Audio71862_PlaylistManager() {
		super("Audio71862_PlaylistManager");
	}

	
	
	/**
	 * Builds a LOAD intent with a maximum age of 0. Because loadPlaylist checks freshness only
	 * when the age is greater than 0, files loaded through this intent are never rejected as
	 * STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.elrebex.online13.Audio71862.PlaylistManager.action.LOAD", null, context, Audio71862_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}



	/**
	 * Returns null on cancel, failure, staleness or a missing file. A non-null result sets FRESH
	 * and notifies AudioService before the caller broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		
		{
			loader = new Playlist.PlaylistLoader();
			
			if (loader != null) {
				try {
					// Take the current time before inspecting the file
					long now = System.currentTimeMillis();
					
					// Initialize the loader
					loader.open(this, filename);
					
					// A cancelled or failed open returns without setting a status, so the LOADING
					// status set by the caller stays in place.
					if (loader.isCancelled()) {
						return null;
						
					} else if (loader.hasFailed()) {
						return null;
						
					} else {
						// Treat the file as stale if it is older than the allowed age
						long fileAge = now - loader.timestamp;
						// A negative age means the timestamp is later than now, which is also
						// treated as stale. For example, with a limit of 86400000 and a file
						// written 90000000 ms ago, the age exceeds the limit and STALE is
						// returned.
						if (maxAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxAgeMillisecs)){
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					loadedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		return loadedPlaylist;
	}
	
	

	/**
	 * Reads the last status persisted by setStatus. It returns UNKNOWN when nothing has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.elrebex.online13.Audio71862.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return returnValue;
	}
	
	
	
	/**
	 * Actions and broadcasts use this prefix. Extra keys use
	 * "com.elrebex.online13.PlaylistManager.extra." and do not.
	 */
	public static String getActionPrefix() {
		return "com.elrebex.online13.Audio71862.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
	/**
	 * A null or empty filename and an IOException both end in ERROR_SAVING plus an ERROR broadcast
	 * carrying the filename. Only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist savedPlaylist, final String savedFileName) {
		boolean saved = false;
		if (savedPlaylist != null && savedFileName != null && !"".equals(savedFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(savedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, savedFileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					{
						final Intent intent = new Intent();
						intent.setAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", savedFileName);

						broadcastManager.sendBroadcast(intent);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFileName, null);
		}
	}
	

	
	/**
	 * Persists the status with commit, a synchronous write, so a static read from another
	 * component right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// Save status into persistent preferences
		final SharedPreferences prefs = getSharedPreferences("com.elrebex.online13.Audio71862.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	
	
	/**
	 * Carries the current status name so that receivers can tell which failure occurred. Callers
	 * set the status first for that reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Both the loading and the expanding states count as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	

	@Override
	public void onDestroy() {
		// Ensure any open stream loading is stopped (except while saving to file)
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.elrebex.online13.Audio71862.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
				// When the extra is missing, this defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load is reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// Broadcast PLAYLIST_NOT_LOADED
							final Intent intent2 = new Intent();
							intent2.setAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status tells listeners why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING when the open failed.
							intent2.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intent2);
						} else {
							// Broadcast PLAYLIST_LOADED
							if (playlist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so that receivers of PLAYLIST_LOADED
								// can fetch the new playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								intent2.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
								intent2.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

								broadcastManager.sendBroadcast(intent2);
							}
						}
					}

				} else {
					// Report error to listeners
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.elrebex.online13.Audio71862.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so that the whole expansion works on one playlist, even if
				// currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					boolean savedPlaylist = false;
					
					int filesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
					// A missing extra gives a null filename, which still reads the flag.
					// savePlaylist then reports ERROR_SAVING for that null name.
					if (!"".equals(filename)) {
						savedPlaylist = intent.getBooleanExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.title = sourcePlaylist.title;
								expander.type = sourcePlaylist.type;
								expander.source = sourcePlaylist.source;
								// The four arrays are passed together to addTracks, which receives
								// the files, titles, descriptions and track types side by side.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source only on success, before
							// listeners are told its id.
							currentPlaylist = expandedPlaylist;
							intent2.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

							broadcastManager.sendBroadcast(intent2);
						}
						if (savedPlaylist) {
							// Saving runs after the EXPANDED broadcast, so the status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is available
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.elrebex.online13.Audio71862.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME"));
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so it can interrupt work in progress on the worker thread.
			// The CANCEL intent is still passed to super and queued, but onHandleIntent matches no
			// branch for it.
			if ("com.elrebex.online13.Audio71862.PlaylistManager.action.CANCEL".equals(action)) {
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
