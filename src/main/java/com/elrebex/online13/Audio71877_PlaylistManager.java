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
 * An {@link IntentService} subclass for handling asynchronous playlist loading requests. Use {@link #createLoadIntent}
 * to create an intent to load a playlist from a local file.
 */
public class Audio71877_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share the "Audio71877.PlaylistManager." prefix returned by
	 * getPackagePrefix; the extra keys below use "PlaylistManager." without it.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.elrebex.online13.Audio71877.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.elrebex.online13.Audio71877.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.elrebex.online13.Audio71877.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71877.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.elrebex.online13.Audio71877.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept in this preferences file so callers outside the service can read it through
	 * getStoredStatus.
	 */
	private static final String PREFERENCES_NAME = "com.elrebex.online13.Audio71877.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio71877_PlaylistManager() {
		super("Audio71877_PlaylistManager");
	}

	/**
	 * Creates the intent that starts loading a playlist from a local file. This can be called from an activity to start
	 * the {@link android.app.IntentService IntentService} that will actually load the data.
	 *
	 * @param context
	 *            An {@link android.content.Context Context} needed to create the intent that starts the service.
	 * @param filename
	 *            The name of the file to be loaded.
	 * @return The intent that starts the service.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio71877_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent uses 86400000 ms (24 hours).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the contents of a text file.
	 *
	 * @param filename
	 *            String; the name of the file to be loaded (including any extensions.
	 * @param maxAgeMillisecs
	 *            long; the maximum age allowed.
	 * @return {@link Playlist}
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so age is measured from when loading started.
				final long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// Cancelled or failed reads return null without changing status, which stays
				// LOADING.
				if (playlistStore.isCancelled()) {
					return result;
				}
				if (playlistStore.hasFailed()) {
					return result;
				}
				final long age = now - playlistStore.timestamp;
				// With a max age of 86400000, an age of 90000000 ms is STALE, and so is a negative
				// age from a timestamp in the future. A stale result returns null, so the caller
				// broadcasts NOT_LOADED carrying STALE.
				if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (final FileNotFoundException e) {
				// This catch must come before IOException; FileNotFoundException is a subclass,
				// and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Retrieves the status code broadcast along with playlist manager broadcasts.
	 *
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			final String s = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text matches no current
			// constant.
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}

	/**
	 * @return The package prefix used to identify parameters broadcast with intents (actions).
	 */
	public static String getPackagePrefix() {
		return "com.elrebex.online13.Audio71877.PlaylistManager.";
	}

	/**
	 * Sets the loadedPlaylist
	 *
	 * @param playlist
	 *            {@link Playlist} The loadedPlaylist to set.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio71877_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file.
	 *
	 * @param playlist
	 *            {@link Playlist}
	 * @param filename
	 *            String; the name of the file to be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename skips the write and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status code indicating the current status of the playlist manager, wrapping it in SharedPreferences so
	 * that multiple instances of this class can share the information (e.g. to see if any instances of the class are
	 * loading or saving).
	 *
	 * @param newStatus
	 *            {@link PlaylistStatus} The status to set.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// Keep the status in a field as well as in the shared preferences.
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error condition.
	 *
	 * @param filename
	 *            String; the name of the file being loaded or saved when the error occurred.
	 * @param playlistId
	 *            String; the string identifying the playlist
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's value, so callers must call setStatus before broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves the playlist that was loaded or expanded.
	 *
	 * @return {@link Playlist}
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Indicates if the playlist manager is expanding.
	 *
	 * @return boolean
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist manager is loading or expanding.
	 *
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates if the playlist manager is saving or expanding.
	 *
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; only loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets this extra to 0, so the 24-hour default applies
				// only to intents built elsewhere.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals set from onStartCommand turns the result
					// into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful load.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the parameters defining the playlist being expanded.
				Playlist playlist = null;
				// Expansion works on the previously loaded playlist; without one the result is
				// ERROR_EXPANDING with no id.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// All four resource ids are needed; the default 0 is not a valid id, so
					// getStringArray would throw NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (loadedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// expand the playlist and prepare media file paths, titles, and types
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								String folderPaths[] = null;
								String titles[] = null;
								String descriptions[] = null;
								String trackTypes[] = null;
								if (expander != null) {
									folderPaths = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = loadedPlaylist.folder;
									expander.title = loadedPlaylist.title;
									expander.source = loadedPlaylist.source;
									expander.type = loadedPlaylist.type;
									playlist = expander.addTracks(folderPaths, titles, descriptions, trackTypes).build();
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						playlist = null;
						return;
					}
					// Expander cancellation takes precedence even when a playlist was built.
					if ((expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist; the
							// shared field is replaced just below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means a later SAVE action writes
								// the expanded version.
								Audio71877_PlaylistManager.loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylist.id);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared now; if none is loaded, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Has to be done in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread, while
			// queued intents wait behind the running job. stopSelf leads to onDestroy, which
			// cancels any pending work again.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
