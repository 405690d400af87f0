/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static is* helpers can query progress from other components without a reference to the service.
 * A successfully loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read, so those actions depend on an earlier load. A CANCEL intent is caught on the main
 * thread in onStartCommand, which flags the loader and expander so the worker thread gives up at
 * its next check.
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

public class Audio71874_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance; set after a successful load or expand
	 * and read by the EXPAND and SAVE actions.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
	 * main thread read it and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrored to shared preferences by setStatus; broadcastError and PLAYLIST_NOT_LOADED report
	 * this in-memory value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
	 * old it is; leaving the extra out would instead apply the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(Audio71874_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio71874_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	public Audio71874_PlaylistManager() {
		super("Audio71874_PlaylistManager");
	}

	/**
	 * Loads the playlist file
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before open, so time spent opening the file does not count towards its
				// age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return null;
				}
				long age = now - playlistFile.timestamp;
				// Example: limit 86400000 and a file stamped two days ago gives age 172800000,
				// which is over the limit, so STALE; a timestamp in the future gives a negative
				// age and is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot;
		// setStatus writes to the same name.
		SharedPreferences settings = cw.getSharedPreferences(Audio71874_PlaylistManager.getActionPrefix().substring(0, Audio71874_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.elrebex.online13.Audio71874.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist loaded) {
		Audio71874_PlaylistManager.loadedPlaylist = loaded;
	}

	/**
	 * Saves the playlist to a file
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces playlistFile, so a later cancel or onDestroy acts on this save rather than on
		// an earlier load.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio71874_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts, so this must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone, so a save in progress is not cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads and saves playlist files in a background thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist;
		Intent broadcastIntent;
		String fileName;

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((Audio71874_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent passes 0 to disable
			// the check.
			long maxAgeMillis = intent.getLongExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
			playlist = loadPlaylist(fileName, maxAgeMillis);
			// A cancel can arrive from the main thread while the file is being read, so it is
			// checked here and wins even when a playlist was read and already handed to
			// AudioService.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio71874_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getLoadedPlaylist see the new playlist.
                    Audio71874_PlaylistManager.setLoadedPlaylist(playlist);
                    broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
			}
			else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio71874_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed without throwing.
				broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		else if ((Audio71874_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = getLoadedPlaylist();

			if (oldPlaylist != null) {
				String oldPlaylistId = oldPlaylist.id;

				int filesResourceId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				fileName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off here; a null name still sets the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the old playlist's id and title and copies its
						// description, source, version and folder, so the expanded playlist keeps
						// the old identity with the tracks from the four string-array resources
						// added.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);

							expander.description = oldPlaylist.description;
							expander.source = oldPlaylist.source;
							expander.version = oldPlaylist.version;
							expander.folder = oldPlaylist.folder;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation may occur while tracks are being added and built, so it is checked
				// again before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio71874_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio71874_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast, so status moves from EXPANDED through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else {
				// No playlist has been loaded, so there is nothing to expand and no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		else if ((Audio71874_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If nothing has been loaded or expanded this is null, and savePlaylist reports
			// ERROR_SAVING.
			playlist = getLoadedPlaylist();
			fileName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
		}

		else if ((Audio71874_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * This runs on the main thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs before the intent is queued, so a cancel takes effect while an earlier intent
		// is still running on the worker thread. The flag stays set for the rest of this instance,
		// and the intent is still handed to super, where the CANCEL branch of onHandleIntent does
		// nothing.
		if (intent != null ) {
			final String action = intent.getAction();
			if ((Audio71874_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(Audio71874_PlaylistManager.getActionPrefix().substring(0, Audio71874_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed; the file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio71874_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Read from preferences rather than the field, so these helpers report the last status written
	 * even when the service is not running.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
