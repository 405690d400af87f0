/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a saved file into the
 * static currentPlaylist if it is new enough. An EXPAND rebuilds that playlist from four
 * string-array resources and can then save it, and a SAVE writes currentPlaylist to a file. Each
 * stage is recorded by setStatus, both in a field and in SharedPreferences, so the static
 * getStatus and is* helpers can report progress from any Context. CANCEL is acted on in
 * onStartCommand on the main thread, which flags and cancels the loader or expander the worker is
 * using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71861_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = "com.elrebex.online13.Audio71861.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.elrebex.online13.Audio71861.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.elrebex.online13.Audio71861.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.elrebex.online13.Audio71861.PlaylistManager.action.CANCEL";
	/**
	 * Result actions sent through the LocalBroadcastManager; every one carries CATEGORY_DEFAULT.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000; the maximum age used when a LOAD intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long MILLISECS_PER_DAY = 86400000L;

	private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a playlist loaded by one service instance is still visible to the next instance
     * and to the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
    public Audio71861_PlaylistManager() {
        super("Audio71861_PlaylistManager"); // Used to name the worker thread
    }

	/**
	 * Creates an intent that asks this service to load the playlist saved in the given file,
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio71861_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check, because it accepts any
		// maxAgeMillisecs <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, so a LOAD intent built by hand without this extra rejects
				// files older than 86,400,000 ms as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				if (fileName == null || "".equals(fileName)) {
					//Invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {

					//Load playlist from filesystem
					final Playlist p = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked after loading, so a playlist read just before a
					// cancel is dropped and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {

						if (p != null) {

							if (p != null) {
								//Broadcast successful loading of the playlist
								Intent pl = new Intent();
								pl.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								pl.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful, uncancelled
								// load.
								currentPlaylist = p;
								pl.putExtra(EXTRA_FILENAME, fileName);
								pl.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(pl);
							}

						} else {
							//Broadcast unavailable playlist
							Intent pl = new Intent();
							// The status extra tells receivers why nothing was loaded, for example
							// NOT_FOUND or STALE as set by loadPlaylist.
							pl.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							pl.addCategory(Intent.CATEGORY_DEFAULT);
							pl.putExtra(EXTRA_STATUS, status.name());
							pl.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(pl);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = currentPlaylist;

                if (pl != null) {

					final String playlistId = pl.id;

					// Each of the four ids must name a string-array resource; with the default 0,
					// Resources.getStringArray throws Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a missing name still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//expand the playlist
					Playlist p = null;

					// A CANCEL received earlier in this service instance stops the expansion
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {

						Resources r = getResources();
						if (r != null) {

							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while addTracks is running.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);

							if (expander != null) {

								String[] items = r.getStringArray(filesResourceId);
								String[] titles = r.getStringArray(titlesResourceId);
								String[] descriptions = r.getStringArray(descriptionsResourceId);
								String[] trackTypes = r.getStringArray(trackTypesResourceId);

								// Copies the source playlist's metadata so that the rebuilt
								// playlist keeps its title, source, description and version.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.title = pl.title;
								playlistExpander.source = pl.source;
								playlistExpander.description = pl.description;
								playlistExpander.version = pl.version;

								p = playlistExpander.addTracks(items, titles, descriptions, trackTypes).build();

							}
						}
					}

					//Check for cancellation
					if (expander != null && expander.isCancelled()) {
						// Reached when the expander was cancelled during addTracks or build; any
						// playlist it produced is discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {

						if (p != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the new playlist before listeners receive
							// the EXPANDED broadcast.
							AudioService.onPlaylistExpanded(p);

							if (p != null) {
								//Broadcast successful expanding of the playlist
								Intent aol = new Intent();
								aol.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								aol.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								aol.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(aol);
							}

							if (save) {
								savePlaylist(p, fileName);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, for example when no LOAD has yet
					// succeeded in this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if it is
				// null or the file name is empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens and is fresh. Otherwise it returns null with
	 * status NOT_FOUND, STALE or ERROR_LOADING, or with status still LOADING if the loader was
	 * cancelled or failed. For example, with a timestamp two days old and the default limit, the
	 * age is 172,800,000 > 86,400,000, so the result is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The clock is read before open, so the time spent opening the file is not counted
				// in the playlist's age.
				long thisMillisecs = System.currentTimeMillis();
				loader.open(this, fileName);

				//If the loader has been cancelled or already destroyed
				if (loader.isCancelled() || loader.hasFailed()) {

					//Exit and do nothing

				} else {

					long playlistAgeMillisecs = thisMillisecs - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the age check is turned off.
					if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException e) {
				//No saved playlist exists
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// The failure is logged and reported only through the status; the caller then
				// broadcasts PLAYLIST_NOT_LOADED.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus last committed, from the preferences file named by the
     * action prefix without its trailing dot. Enum valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        //assume status unknown until otherwise stated
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        //Read the status saved by the service
        SharedPreferences playlistManagerInfo = context.getSharedPreferences(Audio71861_PlaylistManager.getActionPrefix().substring(0, Audio71861_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (playlistManagerInfo != null && playlistManagerInfo.contains(STATUS)) {
            status = PlaylistStatus.valueOf(playlistManagerInfo.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {

        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);

        isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return isLoading;
    }

    static boolean isExpanding(ContextWrapper context) {

        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);

        isLoading = status == PlaylistStatus.EXPANDING;

        return isLoading;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);

        isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return isSaving;
    }

    /**
     * The trailing dot is removed by getStatus and setStatus to form the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.elrebex.online13.Audio71861.PlaylistManager.";
    }

    /**
     * Checks its inputs first and reports ERROR_SAVING through a broadcast if either is missing.
     * Otherwise it writes through a fresh loader and broadcasts PLAYLIST_SAVED on success, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so that a CANCEL or onDestroy acts on the save in progress, not
			// on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent pl = new Intent();
					pl.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					pl.addCategory(Intent.CATEGORY_DEFAULT);
					pl.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(pl);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the field for this instance's broadcasts and persists the name for the static readers.
	 * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		//Save status to shared preferences
		SharedPreferences playlistManagerInfo = getSharedPreferences(Audio71861_PlaylistManager.getActionPrefix().substring(0, Audio71861_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (playlistManagerInfo != null) {
			SharedPreferences.Editor spe = playlistManagerInfo.edit();
			if (spe != null) {
				spe.putString(STATUS, status.name()).commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent ae = new Intent();
		ae.setAction(ACTION_BROADCAST_ERROR);
		ae.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure kind from the status most recently set, so setStatus must
		// run before this method is called.
		ae.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			ae.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			ae.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(ae);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
                    // Setting the state directly makes loader.isCancelled() true for the checks in
                    // onHandleIntent and loadPlaylist.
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

    @Override
    public void onCreate() {
        // The broadcast manager is created here because every onHandleIntent branch needs it and
        // onCreate always runs first.
        super.onCreate();
        //use a local broadcast manager so that to make sure no other app can listen/see/respond
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader still writing a save is left running; loaders and expanders are cancelled only
        // while running or pending.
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


}
