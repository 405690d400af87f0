/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Results go out as local broadcasts and into a static current playlist that other code reads
 * through getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can ask
 * about progress from any ContextWrapper without a service instance. Loads and expansions are also
 * handed to AudioService, and an expansion can finish with a save. A CANCEL intent is acted on in
 * onStartCommand on the main thread by flagging the service and cancelling the active loader or
 * expander; the worker checks these flags after its step finishes.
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
 * Instances are created and destroyed by the system, and currentPlaylist is the only state that
 * outlives an instance, because it is static.
 */
public class Audio71856_PlaylistManager extends IntentService {
    /* The playlist loaded or expanded most recently. */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save and read from the main thread by onStartCommand and onDestroy,
     * so a cancel reaches whichever loader is in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written by setStatus, and broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71856_PlaylistManager() {
        super("Audio71856_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load a Playlist from the
     * given file, whatever the age of that file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string matches the LOAD branch of onHandleIntent and equals getActionPrefix()
        // followed by action.LOAD.
        final Intent intent = new Intent("com.elrebex.online13.Audio71856.PlaylistManager.action.LOAD", null, context,
                                         Audio71856_PlaylistManager.class);

        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 turns off the expiry check in loadPlaylist, which applies only a positive
        // limit. Without this extra, onHandleIntent would default to 86400000 ms.
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads and returns the Playlist stored in the given file.
     *
     * <p>Returns null if loading was stopped or failed, or if
     * {@code maxAgeMillisecs} is positive and the file is older than that.
     * The outcome is recorded as the status.</p>
     *
     * @param assetPath
     * @param maxAgeMillisecs
     * @return
     */
    private Playlist loadPlaylist(String assetPath, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark this loader cancelled while open or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();

        try {
            if (null != loader) {
                // Provide "now" as a baseline
                final long now = System.currentTimeMillis();

                // Open the file and perform the expiration check
                loader.open(this, assetPath);
                // On this path null is returned without calling setStatus, so the status stays at
                // LOADING as set by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Stop now
                    return playlist;
                } else {
                    // For example, with maxAgeMillisecs 86400000 and a file stamped 90000000 ms
                    // before now, age exceeds the limit and the load is STALE. A timestamp later
                    // than now gives a negative age and is also STALE.
                    final long age = now - loader.timestamp;

                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        // This counts as a failed attempt to load
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }

                playlist = loader.readPlaylist(this);

                // Status becomes FRESH before AudioService gets the playlist, and currentPlaylist
                // itself is updated only by onHandleIntent after this returns.
                setStatus(PlaylistStatus.FRESH);

                // Provide the playlist to the service
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Return the playlist, possibly null
        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored. Enum
     * valueOf throws IllegalArgumentException for a string that names no constant, and setStatus
     * only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
            = contextWrapper.getSharedPreferences("com.elrebex.online13.Audio71856.PlaylistManager",
                                                  Context.MODE_PRIVATE);

        if ((null != prefs)
            && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                 PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Covers only action and broadcast names, because the extra keys use the different prefix
     * com.elrebex.online13.PlaylistManager.extra.
     */
    public static String getActionPrefix() {
        return "com.elrebex.online13.Audio71856.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves {@code playlist} to the file {@code filename}. If saving
     * succeeds, the PLAYLIST_SAVED broadcast is sent; otherwise, the ERROR
     * broadcast is.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // ERROR broadcast.
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // While this save runs the status is SAVING, and onDestroy then leaves this loader
            // alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) return;

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);

				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below, which is reached only on bad
				// arguments or an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// This is an error if this point is reached
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns. Callers set the status before broadcasting because broadcastError and
     * PLAYLIST_NOT_LOADED include it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.elrebex.online13.Audio71856.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the cause from the status name, which callers set just before this call.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Both isLoading and isSaving also count EXPANDING as busy, since an expansion can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in this class is sent through it. It delivers only
        // within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED unless the status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if (loader.isRunning() || loader.isPending()) {
                // Stop the loader
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            // Stop the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     *
     * <p>Loading reads the playlist named by the filename extra and sends
     * the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.</p>
     *
     * <p>Expanding fills the current playlist from the string array
     * resources given by the files, titles, descriptions and track types
     * extras, sends the PLAYLIST_EXPANDED broadcast and, if the save after
     * expanding extra is set, saves the result to the filename extra.</p>
     *
     * <p>Saving writes the current playlist to the filename extra.</p>
     *
     * Failures and cancellations send the ERROR broadcast.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the loaded or expanded playlist, and stays null for save and cancel actions.
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

/********************
* ACTION_LOAD
********************/
            if ("com.elrebex.online13.Audio71856.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the limit is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs
                    = intent.getLongExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                          86400000L);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Flags are checked only after loading finishes, so a completed load is still
                    // reported as CANCELLED_LOADING if a CANCEL arrived meanwhile. AudioService
                    // has already received that playlist, but currentPlaylist is left unchanged.
                    if (cancelled
                        || ((null != loader) && loader.isCancelled())
                        || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static current playlist changes only on an uncancelled, non-null
                            // load, and before receivers hear of it.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID",
                                                     playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent
                            = new Intent();
                        broadcastIntent.setAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left behind, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }

/********************
* ACTION_EXPAND
********************/
            } else if ("com.elrebex.online13.Audio71856.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist from an earlier load or expansion. With no
                // current playlist, the request ends in ERROR_EXPANDING with neither filename nor
                // id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    final String id = currentPlaylist.id;
                    // Each id defaults to 0 when missing. 0 is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it.
                    final int entriesResId
                        = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId
                        = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId
                        = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId
                        = intent.getIntExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename
                        = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
                    // A null filename is not equal to the empty string, so it can still set
                    // shouldSave, and savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave
                        = !"".equals(filename)
                        && intent.getBooleanExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                  false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            expander
                                = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                        currentPlaylist.name);
                            if (null != expander) {
                                // The slots hold the files, titles, descriptions and track types
                                // arrays, in the order addTracks takes them.
                                final String[] defaults[] = new String[4][];

                                defaults[0] = resources.getStringArray(entriesResId);
                                defaults[1] = resources.getStringArray(titlesResId);
                                defaults[2]
                                    = resources.getStringArray(descriptionsResId);
                                defaults[3] = resources.getStringArray(typesResId);

                                // The new playlist keeps the current one's id, name, description,
                                // title, source and version, and differs only by the added tracks.
                                expander.description = currentPlaylist.description;
                                expander.title = currentPlaylist.title;
                                expander.source = currentPlaylist.source;
                                expander.version = currentPlaylist.version;

                                playlist = expander
                                    .addTracks(defaults[0],
                                            defaults[1],
                                            defaults[2],
                                            defaults[3])
                                    .build();
                            }
                        }
                    }
/********************
* EXPANSION ENDS
********************/

                    if ((null != expander) && expander.isCancelled()) {
                        // A CANCEL during addTracks or build ends the request here with the old
                        // playlist's id, and the current playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else  {
                        if (null != playlist) {
                            // AudioService is handed the expanded playlist. It becomes current a
                            // few lines below.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Let the service know about the expansion
                            AudioService
                                .onPlaylistExpanded(playlist);

                            if (null != playlist) {
                                Intent broadcastIntent
                                    = new Intent();
                                broadcastIntent.setAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // getCurrentPlaylist returns the old playlist until this line,
                                // after AudioService has been told of the new one.
                                setCurrentPlaylist(playlist);

                                broadcastIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

/********************
* ACTION_SAVE
********************/
            } else if ("com.elrebex.online13.Audio71856.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist, it ends in
                // ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME"));

/********************
* ACTION_CANCEL
********************/
            } else if ("com.elrebex.online13.Audio71856.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, while
        // onHandleIntent works through queued intents one by one on the worker thread. A CANCEL
        // handled here therefore reaches work already in progress.
        if ((null != intent)
            && "com.elrebex.online13.Audio71856.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                // Stop the loader
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                // Stop the expander
                expander.cancel();
            }
            // stopSelf leads to onDestroy. The worker checks the flags only after its current step
            // returns.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
