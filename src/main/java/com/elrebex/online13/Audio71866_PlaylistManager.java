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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists on a background
 * thread.
 */
public class Audio71866_PlaylistManager extends IntentService {

	// Status codes.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Flags and load/expand classes.
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand cancels the loader and expander on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// A playlist shared between this class and other components.
	private static Playlist sharedPlaylist;
	
	// A LocalBroadcastManager for sending events to interested parties.
	private LocalBroadcastManager broadcaster;

	// The prefix, as a String, for broadcast events/actions. The package name is used to
	// guarantee uniqueness.
	private static String actionPrefix = "com.elrebex.online13.Audio71866.PlaylistManager.";

	/**
	 * Creates a new PlaylistManager service.
	 */
	public Audio71866_PlaylistManager() {
		// The name is given to the single worker thread that runs onHandleIntent for every queued
		// intent, one at a time.
		super("Audio71866_PlaylistManager");
	}
	
    /**
     * Creates an Intent to load a given playlist in a background service thread.
     *
     * @param context the Context used to address this service.
     * @param playlistPath the file name of the playlist.
     * @return an {@link Intent}.
     */
	static Intent createLoadIntent(final Context context, final String playlistPath) {
        // Handled by the ACTION_LOAD branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio71866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistPath);
        // A max age of 0 skips the stale validation.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Loads a playlist from the given filename, checks the playlist age (if the time since the
	 * playlist was last modified is negative or exceeds the given max age, the playlist is
	 * considered stale and this method returns null), builds the playlist, and returns the playlist.
	 * 
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMillisecs the oldest age, relative to the current system time, that the
	 *        playlist can be before it is considered stale and this method returns null. If less
	 *        than or equal to 0, playlist age validation is skipped.
	 * @return a {@link Playlist}, or null if the playlist is stale or the loading process was
	 *         cancelled or failed. If there is an exception processing the file, the status is set
	 *         to NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Read before loading, so the time spent reading the file does not count toward the age.
		final long now = System.currentTimeMillis();

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// On cancel or failure this returns null without setting a status, so the status
				// stays as the caller set it.
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				final long age = now - loader.timestamp;
				// Example: with the one-day default of 86400000 and a file written 25 hours ago,
				// age is 90000000, so the playlist is STALE. A negative age, meaning a
				// modification time after now, is also treated as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Saved/loaded playlist is older than max age; return null.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Called before onHandleIntent stores the result in sharedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ignore) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private static final String PREFS_NAME = "com.elrebex.online13.Audio71866.PlaylistManager";
	
	/**
	 * Reports the state of the Playlist Manager service, as last saved in the application-specific
	 * preferences.
	 * 
	 * @param context a Context object that allows access to the application-specific preferences
	 *        if the service isn't running.
	 * @return a {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is kept in preferences so other components can read it even when this service is
		// not running.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name; valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	/**
	 * Gets the shared playlist.
	 *
	 * @return a {@link Playlist}.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Sets the shared playlist.
	 *
	 * @param playlist a {@link Playlist} to share.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		// Static, so it outlives this service instance; onHandleIntent replaces it only after a
		// successful load or expand.
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns the action prefix for this PlaylistManager service.
	 * 
	 * @return a String prefix value.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Returns true if the Playlist Manager service is expanding a playlist (if the service is 
	 * running or if the last-reported state was expanding).
	 * 
	 * @param context a Context object that allows access to the application-specific preferences
	 *        if the service isn't running.
	 * @return true if the Playlist Manager service is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the Playlist Manager service is loading (if the service is running or if the
	 * last-reported state was loading). The state where a playlist is being expanded is also
	 * considered to be loading.
	 * 
	 * @param context a Context object that allows access to the application-specific preferences
	 *        if the service isn't running.
	 * @return true if the Playlist Manager service is loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the Playlist Manager service is saving (if the service is running or if the 
	 * last-reported state was saving or expanding).
	 * 
	 * @param context a Context object that allows access to the application-specific preferences
	 *        if the service isn't running.
	 * @return true if the Playlist Manager service is saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* Actions
	 *************************************************************************************************/

	private static final String ACTION_LOAD = "com.elrebex.online13.Audio71866.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71866.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrebex.online13.Audio71866.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71866.PlaylistManager.action.CANCEL";

	// Extras.
	private static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra keys use a different prefix from the action strings; senders and receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";

	/* Lifecycle
	 *************************************************************************************************/

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager for sending broadcast events/actions.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader also performs saves, so it is not cancelled while SAVING, which lets a save in
	 * progress finish.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default to one day (hours * minutes * seconds * millisecs).
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);

			if (filename == null || "".equals(filename)) {
				// No filename was given; error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				// A null filename leaves the filename extra out of the error broadcast; an empty
				// one is sent as "".
				broadcastError(filename, null);
				return;
			}

			// Load the playlist synchronously.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel that arrives after loading has finished still discards the result and
			// reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					// Notify listeners of completion.
					Intent localIntent = new Intent();
					localIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only when a load succeeds.
					sharedPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(localIntent);
				}
			} else { // playlist == null
				Intent localIntent = new Intent();
				localIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
				// stopped without an exception.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(localIntent);
			}
			return;

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get the playlist to be expanded; if there isn't one to expand then there won't be one
			// expanded; error.
			Playlist oldPlaylist = sharedPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = oldPlaylist.id;

			Playlist newPlaylist = null;

			// All four resource ids must be supplied; the default of 0 makes getStringArray throw
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty filename disables saving. A null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				newPlaylist = null;
				return;
			} else {
				Resources res = this.getResources();
				if (oldPlaylist == null || res == null) {
					newPlaylist = null;
				} else { // oldPlaylist != null; res != null
					// Stored in the field before expanding so that a cancel from onStartCommand
					// can reach it.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						Playlist.PlaylistExpander pExpander = expander;
						// The expander starts from the old playlist's lists before expand() adds
						// the resource arrays.
						pExpander.folder = oldPlaylist.folder;
						pExpander.source = oldPlaylist.source;
						pExpander.title = oldPlaylist.title;
						pExpander.description = oldPlaylist.description;

						// Expand the playlist synchronously.
						newPlaylist = pExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Determine whether the expanding process was cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the new playlist, before sharedPlaylist is replaced below.
				AudioService.onPlaylistExpanded(newPlaylist);

				if (newPlaylist != null) {
					// Notify listeners of completion
					Intent localIntent = new Intent();
					localIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = newPlaylist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(localIntent);
				}

				// Save the expanded playlist if requested.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// then SAVED or ERROR_SAVING.
					savePlaylist(newPlaylist, filename);
				}

			} else { // newPlaylist == null
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Uses the id captured before expanding.
				broadcastError(null, playlistId);
			}
			return;

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves what's in the shared playlist.
			savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker thread is still busy.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the main class cancel flag.
				cancelled = true;
				// Cancel the loader.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// Cancel the expander.
				if (expander != null) {
					expander.cancel();
				}
				// When the service is destroyed, intents still queued are dropped, and onDestroy
				// cancels any loader or expander still running.
				stopSelf();
			}				
		}
		// The superclass queues the intent, so CANCEL also reaches onHandleIntent later, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves a playlist in the application storage directory as the given file name.
	 * 
	 * @param playlist the {@link Playlist} to save.
	 * @param filename the String file name to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Reuses the loader field, which is why onDestroy does not cancel it while SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Notify listeners of completion.
			Intent localIntent = new Intent();
			localIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(localIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify listeners of error.
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the loading state and save the value in shared application preferences.
	 * 
	 * @param status a {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status to SharedPreferences (application-specific preferences).
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	/* Event broadcast
	 *************************************************************************************************/

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * Each suffix is appended to actionPrefix to form the broadcast action.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Sends a broadcast notification that this PlaylistManager is reporting an error.
	 * 
	 * @param filename an optional filename that caused the error.
	 * @param playlistId an optional playlist id that was being processed that caused the error.
	 */
	private void broadcastError(String filename, String playlistId) {	
		// Notify listeners of error.
		Intent localIntent = new Intent();
		localIntent.setAction(actionPrefix + BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast carries the status that caused
		// the error.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// LocalBroadcastManager delivers only to receivers registered in this process.
		broadcaster.sendBroadcast(localIntent);
	}
}
