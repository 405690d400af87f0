/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. A
 * load reads a file through a PlaylistLoader and stores the result in the static currentPlaylist.
 * An expand builds a new playlist from that one plus four string-array resources through a
 * PlaylistExpander, and can then save it. A save writes the current playlist through a new loader.
 * Status changes are mirrored into shared preferences for the static query helpers, and cancel
 * intents act in onStartCommand on the main thread, even while another intent is being handled.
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

public class Audio71867_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.elrebex.online13.Audio71867.PlaylistManager.";
	private static final String ACTION_LOAD = "com.elrebex.online13.Audio71867.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71867.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrebex.online13.Audio71867.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71867.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elrebex.online13.Audio71867.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Audio71867 segment, unlike the actions and broadcasts,
	 * so receivers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.elrebex.online13.Audio71867.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000); used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read or cancel these
	 * while onHandleIntent, on the worker thread, writes them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this instance: an IntentService stops once its queue is
	 * empty, and a later start reads the same field.
	 */
	private static Playlist currentPlaylist;

	public Audio71867_PlaylistManager() {
		super("Audio71867_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by writing its state field directly, whereas the expander
			// has a cancel method.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra(EXTRA_FILENAME);

			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE);

			// A null or empty filename fails at once; with a null filename, broadcastError omits
			// the filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// On a null result, loadPlaylist has already set a status such as STALE, NOT_FOUND or
			// ERROR_LOADING, which the not-loaded broadcast then carries.
			Playlist playlist = loadPlaylist(
					filename, maxAgeMillis);

			// Any cancellation seen after the load returns (the flag, the loader or an expander
			// left over from an earlier expand) suppresses both result broadcasts.
			if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// The static playlist is replaced only on a successful, uncancelled load.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(
								Audio71867_PlaylistManager.EXTRA_FILENAME,
								filename);

						broadcastIntent.putExtra(
								Audio71867_PlaylistManager.EXTRA_PLAYLIST_ID,
								playlist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);

					localBroadcastManager
							.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// This local currentPlaylist shadows the static field; it is read once through the
			// getter.
			Playlist playlist = null, currentPlaylist = getCurrentPlaylist();
			String currentPlaylistId = null;

			if (currentPlaylist != null)
				currentPlaylistId = currentPlaylist.id;

			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0), titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID,
							0), descriptionsResId = intent
					.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);

			String filename = intent
					.getStringExtra(EXTRA_FILENAME);

			// A null filename passes the empty check, so with the flag set the save still runs and
			// fails in savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
			Resources res;

			// Nothing has been loaded yet, so currentPlaylistId is null and the error broadcast
			// carries neither filename nor id.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,
						currentPlaylist.id);
				return;
			} else if ((res = getResources()) != null) {
				// Expand the playlist
				expander = new Playlist.PlaylistExpander(
						currentPlaylist.id,
						currentPlaylist.title);

				if (expander != null) {
					String[] files = res
							.getStringArray(filesResId), titles = res
							.getStringArray(titlesResId), descriptions = res
							.getStringArray(descriptionsResId), trackTypes = res
							.getStringArray(trackTypesResId);

					// Copy the current playlist's metadata onto the expander so the built playlist
					// keeps its title, source, description and version.
					expander.title = currentPlaylist.title;
					expander.source = currentPlaylist.source;
					expander.description = currentPlaylist.description;
					expander.version = currentPlaylist.version;

					playlist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				}
			}

			// A cancel from onStartCommand can land while addTracks or build runs, so the expander
			// is checked again afterwards.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,
						currentPlaylistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Called with the expanded playlist, before the static playlist is replaced by it.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);

					// The static playlist is replaced before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist sees the expanded one.
					setCurrentPlaylist(playlist);

					broadcastIntent.putExtra(
							Audio71867_PlaylistManager.EXTRA_PLAYLIST_ID,
							playlist.id);

					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

				// The save runs on this same worker call, so the status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				// Notify the observer of error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist currentPlaylist = getCurrentPlaylist();
			String filename = null;

			filename = intent
					.getStringExtra(EXTRA_FILENAME);

			// Saves whatever the static field holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while the worker is busy. The cancel intent is still passed to super and
		// queued, where onHandleIntent ignores it; stopSelf leads to onDestroy.
		if (intent != null
				&& ACTION_CANCEL.equals(intent
						.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing the loader field means a later cancel targets this saving loader, while
		// onDestroy leaves it alone as long as the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
			return;

		try {
			loader.save(this,
					filename);

			// SAVED is set only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					EXTRA_FILENAME, filename);

			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename,
								  long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return null;

		try {
			// The time is taken before open, so time spent opening the file does not add to the
			// measured age.
			long now = System.currentTimeMillis();

			loader.open(this, filename);

			// Returns without setting a status, so for a failed but uncancelled open the caller
			// broadcasts NOT_LOADED still carrying LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return null;

			long age = now - loader.timestamp;

			// A max age of 0 or less skips the check, as in createLoadIntent. A negative age,
			// meaning a timestamp in the future, counts as stale. Example: with the 86400000
			// default and a file stamped 25 hours ago, age is 90000000, so the result is STALE and
			// nothing is read.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				playlist = null;
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}

		return playlist;
	}

	/**
	 * Keeps the in-memory field for broadcasts and a preferences copy for readStatus. commit
	 * writes synchronously, so a following readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every action and broadcast string begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private void broadcastError(String filename,
										String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);

		if (playlistId != null)
			broadcastIntent
					.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN until setStatus has run once; after that it returns the last value
	 * persisted, even once the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFERENCES_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
							PREFERENCES_STATUS,
							PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reports the last status written rather than whether a
	 * worker is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends a max age of 0, so the loaded file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD,
				null, context, Audio71867_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// Specify 0 so no age check is done
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
