/*
 * Runs playlist work on a background thread in response to LOAD, EXPAND and SAVE intents, and
 * cancels that work on a CANCEL intent. Every step records its progress through setStatus, which
 * keeps it in a volatile field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. Outcomes go out as local
 * broadcasts, with broadcastError for failures. A loaded or expanded playlist is kept in a static
 * field, so EXPAND needs a prior LOAD, and SAVE saves whatever LOAD or EXPAND kept last.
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

public class Audio71876_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile; it holds whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set while handling EXPAND; cancelled from the main thread on CANCEL or when the service is
	 * destroyed.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the last status passed to setStatus; onDestroy reads it to leave a save running,
	 * and the error and not-loaded broadcasts copy its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on a CANCEL intent and checked by onHandleIntent between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single intent and service instance until it is replaced.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Obtained in onCreate; every broadcast in this class is sent through it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * @return the action prefix
	 */
	public static String getActionPrefix () {
		// Actions and broadcasts are this prefix plus "action." or "broadcast." and a name; the
		// extra keys use their own fixed strings.
		return "com.elrebex.online13.Audio71876.PlaylistManager.";
	}

	/**
	 * @return intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio71876_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
		// No maximum age specified
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Constructor
	 */
	public Audio71876_PlaylistManager() {
		super("Audio71876_PlaylistManager");
	}

	/**
	 * Load playlist
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before opening so a CANCEL handled on the main thread can mark this
		// loader cancelled while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before opening, so the age is measured from when loading started.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, playlistFile);
				// A cancelled or failed open sets no status here, leaving LOADING in place;
				// onHandleIntent then reports cancellation or sends a not-loaded broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a maximum of 86400000 and a timestamp 90000000 ms ago, the
					// playlist is STALE and nothing is read. A negative age means the timestamp is
					// in the future, which also counts as stale.
					final long millisecsSinceLastUpdated = currentTimeMillis - loader.timestamp;
					// A maximum age of 0 or less means the playlist never goes stale
					if (maxAgeMillisecs > 0 && (millisecsSinceLastUpdated < 0 || millisecsSinceLastUpdated > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error; this catch
				// must come before the IOException one because FileNotFoundException is an
				// IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @return status of playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the file and key that setStatus writes with status.name(), so valueOf maps the
		// stored value back to a status; with no stored value the result is UNKNOWN.
		final SharedPreferences prefs = context.getSharedPreferences("com.elrebex.online13.Audio71876.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel saving as it should still complete
		if (status != PlaylistStatus.SAVING) {
			// Only the load is spared during a save, because savePlaylist reuses the loader field;
			// the expander is cancelled whatever the status.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs this on one worker thread, one intent at a time, so LOAD, EXPAND
			// and SAVE never overlap within this service.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent puts
				// 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or missing name fails before any loader is made; a null name is left
				// out of the error broadcast.
				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				final Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
				// Cancellation wins over a loaded playlist: a set flag, a cancelled loader, or a
				// cancelled expander left from an earlier EXPAND all report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
				} else if (playlist != null) {
					// If a playlist was loaded, notify others that playlist is loaded
					if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the loaded playlist for a later expansion
						setCurrentPlaylist(playlist);
						playlistLoadedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
						playlistLoadedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// If no playlist was loaded, notify others that playlist is not loaded
					final Intent playlistNotLoadedIntent = new Intent();
					// The STATUS extra tells listeners why: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed without throwing.
					playlistNotLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
					playlistNotLoadedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
					broadcaster.sendBroadcast(playlistNotLoadedIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the playlist kept by a prior LOAD or EXPAND; with none, the final else
				// reports ERROR_EXPANDING with neither filename nor id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each id names a string array resource; the four arrays are passed together
					// to addTracks.
					final int filesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFile = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
					boolean savePlaylist = false;
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(playlistFile)) {
						savePlaylist = intent.getBooleanExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// prepare resources for expansion
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before tracks are added so onStartCommand or
							// onDestroy can cancel it meanwhile.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] trackTitles = res.getStringArray(titlesResId);
								final String[] trackDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the folder, description,
								// source and version of the loaded one.
								expander.folder = playlist.folder;
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is seen here and wins over a
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Notify others that playlist is expanded
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist so that it can be saved
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}

						if (savePlaylist) {
							// Saves the expanded playlist, not the loaded one; savePlaylist sets
							// its own status and sends its own broadcasts.
							savePlaylist(expandedPlaylist, playlistFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFile = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), playlistFile);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a CANCEL reaches running
			// work at once instead of waiting behind it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Save the playlist, notifying others when it has been saved.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
			return;
		}
		// Setting SAVING before the loader exists means onDestroy leaves this save running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFile);
				// SAVED is set only after save returns; an IOException skips the saved broadcast
				// and reports ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVED);

				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
				broadcaster.sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
			}
		}
	}

	/**
	 * Set the status of the playlist manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.elrebex.online13.Audio71876.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Notify others of an error, including the current status.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so every caller sets it before calling.
		errorIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null) {
			errorIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * @return true if playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too, so this is true while either is in progress.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well, since an EXPAND intent can save its result afterwards.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
