/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a file,
 * expanding the last playlist with tracks from string-array resources, and saving it. Each step
 * records its progress with setStatus, which keeps the value in a field and also writes it to a
 * private preferences file, so the static is...() helpers can read it without a service instance.
 * Results go out as local broadcasts. The static lastPlaylist carries a playlist from a load to a
 * later expand or save. A cancel is picked up in onStartCommand on the main thread, so it is not
 * queued behind the running work.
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

/**
 * Service that loads, expands and saves playlists, reporting the results
 * through local broadcasts.
 */
public class Audio71860_PlaylistManager extends IntentService
{
	/**
	 * Private preferences file that holds a single "STATUS" key, which setStatus writes and
	 * getStatus reads.
	 */
	private static final String PREF_FILE =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager";

	/**
	 * The broadcast actions share the prefix returned by getActionPrefix, so a receiver can build
	 * the full action names from it.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_ACTION =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_ACTION =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_ACTION =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ERROR_ACTION =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.broadcast.ERROR";

/*****  INTENT EXTRAS  *****/

	/**
	 * Filename sent to PlaylistManager in the data intent for loading and saving.
	 */
	public static final String EXTRA_FILENAME =
		"com.elrebex.online13.PlaylistManager.extra.FILENAME";

	/**
	 * Carries the playlist id in the loaded and expanded broadcasts, and in error broadcasts when
	 * an id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of 0 turns the age check off in loadPlaylist. If the extra is absent, onHandleIntent
	 * uses one day instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds the PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_STATUS =
		"com.elrebex.online13.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of string arrays used when expanding. Each one falls back to 0 if missing, and
	 * 0 is not a valid resource id.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Honoured only after a successful expansion, and only if EXTRA_FILENAME is not the empty
	 * string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";

/*****  INTENT ACTIONS  *****/

	/**
	 * Load the playlist file named in EXTRA_FILENAME and broadcast the result.
	 */
	public static final String ACTION_LOAD_PLAYLIST =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.action.LOAD";

	/**
	 * Save the last playlist with the name specified by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE_PLAYLIST =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.action.SAVE";

	/**
	 * Expand the last playlist with the string-array resources named by the
	 * files, titles, descriptions and track types resource id extras.
	 */
	public static final String ACTION_EXPAND_PLAYLIST =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.action.EXPAND";

	/**
	 * Cancel an in-process load, expansion or save.
	 */
	public static final String ACTION_CANCEL =
		"com.elrebex.online13" +
			".Audio71860.PlaylistManager.action.CANCEL";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. savePlaylist also replaces loader, so a cancel reaches whichever load or
	 * save ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set once a cancel request has arrived.
	private volatile boolean cancelled;

	// The most recently loaded/expanded playlist
	private static Playlist lastPlaylist;

	public Audio71860_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Audio71860_PlaylistManager");
	}

	/**
	 * Convenience method for creating load intent to be sent to this service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio71860_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 means a load started through this helper never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Opens the file, then either rejects it as stale or reads it. Returns null on every path
	 * except a successful read, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// This path returns null without setting a status. A cancel is then reported by
				// the caller's cancel check, while a failure is broadcast as NOT_LOADED still
				// carrying LOADING.
				if(loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}

				long modAgeMillis = now - loader.timestamp;

				// The limit applies only when it is positive. Example: with the default 86,400,000
				// ms, a file written 172,800,000 ms ago is STALE. A timestamp in the future gives
				// a negative age and is treated as stale too.
				if(maxAgeMillis > 0l && (modAgeMillis < 0l || modAgeMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status and works from any ContextWrapper. Returns UNKNOWN if nothing has
	 * been stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Covers the action and broadcast constants only, not the EXTRA_ keys, which use a different
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.elrebex.online13.Audio71860.PlaylistManager.";
	}

	/**
	 * Lets other code set the playlist that a later expand or save will use.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
	 * broadcast. Otherwise it moves through SAVING to SAVED, or to ERROR_SAVING if an IOException
	 * is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing loader makes a save the target of ACTION_CANCEL, but onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes the value synchronously, so a static getStatus call made right after this
	 * returns the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor prefEdit = pref.edit();
			if(prefEdit != null)
			{
				prefEdit.putString("STATUS", status.name());
				prefEdit.commit();
			}
		}
	}
	/**
	 * Always includes the current status. It adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * These helpers read the persisted status, not a live service, so they answer even when no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

/**** PlaylistManager Lifecycle ****/

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here, before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is running or pending is cancelled unless a save is in progress. A running
		// or pending expander is always cancelled.
		if(status != PlaylistStatus.SAVING &&
			(loader != null && (loader.isRunning() || loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if(i != null)
		{
			final String action = i.getAction();

			if(ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
				long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancelled while loading
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// A cancelled expander left over from an earlier expansion also makes this
					// load report CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast a PLAYLIST_NOT_LOADED response if no playlist was loaded,
				// e.g. if the file was stale or loading failed.
				if(loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is assigned before the broadcast, so a receiver calling
						// getLastPlaylist already gets the new playlist.
						lastPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here may be STALE, NOT_FOUND, ERROR_LOADING or LOADING, depending
					// on how loadPlaylist returned.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Retrieve the current playlist and use to expand
				Playlist sourcePlaylist = lastPlaylist;

				// Expansion depends on a load having succeeded earlier, or on setLastPlaylist
				// having been called.
				if(sourcePlaylist == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String sourcePlaylistId = sourcePlaylist.id;
				int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING after the expansion has been broadcast.
				boolean saveAfterExpanding =
					!"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the work entirely.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if(sourcePlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

						if(expander != null)
						{
							// Each of the four resource ids must name a real string array, or
							// getStringArray throws Resources.NotFoundException.
							String[] trackFiles = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(typesResId);

							// The source playlist's fields are copied onto the expander before
							// build(), so they carry over into the expanded playlist.
							expander.source = sourcePlaylist.source;
							expander.description = sourcePlaylist.description;
							expander.title = sourcePlaylist.title;
							expander.version = sourcePlaylist.version;
							expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescs, trackTypes).build();
						}
					}
				}

				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if(expandedPlaylist != null)
				{
					// The status goes to EXPANDED first. If a save follows, it then passes through
					// SAVING to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Notify the AudioService that the playlist has been changed
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, lastPlaylist is replaced before receivers hear about
						// the expansion.
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save the expanded playlist if requested by the extras
					if(saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Retrieve the current playlist
				Playlist currentPlaylist = lastPlaylist;

				String filename = i.getStringExtra(EXTRA_FILENAME);

				// savePlaylist handles a null lastPlaylist or a bad filename by reporting
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			// ACTION_CANCEL is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		if(i != null)
		{
			final String action = i.getAction();

			// Set a flag here so that a pending or running load or expansion
			// can be cancelled quickly.
			if(ACTION_CANCEL.equals(action))
			{
				// Nothing in this class clears the flag, so every later load or expand handled by
				// this instance reports cancelled.
				cancelled = true;

				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}

				// Requests shutdown, which leads to onDestroy cancelling any work still running or
				// pending.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass. onHandleIntent ignores it because
		// no branch matches its action.
		final int result = super.onStartCommand(i, flags, startId);
		return result;
	}
}
