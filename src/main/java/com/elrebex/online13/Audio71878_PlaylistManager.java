/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each Intent's action. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can report progress to
 * other components. Each outcome is announced through LocalBroadcastManager, with the filename,
 * playlist id or status as extras. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests work on, so a load or setCurrentPlaylist
 * must come first. Cancel requests skip the queue: onStartCommand flags the running loader and
 * expander on the main thread and stops the service.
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
public class Audio71878_PlaylistManager extends IntentService {
    /**
     * Preferences file and key where setStatus persists the status name and readStatus reads it
     * back, so the state outlives this service instance.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.elrebex.online13.Audio71878.PlaylistManager";
    public static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Request actions are dispatched in onHandleIntent; the broadcast actions are the outcomes
     * sent to local receivers, and every one of them starts with the text returned by
     * getActionPrefix().
     */
    private static final String ACTION_LOAD = "com.elrebex.online13.Audio71878.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_LOADED = "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_SAVE = "com.elrebex.online13.Audio71878.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_SAVED = "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71878.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71878.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions, so receivers must use these exact strings
     * rather than getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra" +
            ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra" +
            ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra" +
            ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra" +
            ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra" +
            ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";

    /**
     * Static so the playlist outlives each service instance; expand and save read it, and it is
     * replaced only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private volatile boolean cancelled;
    /**
     * Both workers are created on the worker thread but cancelled from the main thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio71878_PlaylistManager() {
        super("Audio71878_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check; an intent built without this extra would fall
     * back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist data from the given file.
     * @param filename name of the playlist file
     * @param maxAgeMillisecs maximum accepted file age, or 0 for no limit
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        try {
            if (playlistFile != null) {
                // The time is taken before open, so the time spent opening the file does not add
                // to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // checks if playlist file was modified recently
                    long fileAge = now - playlistFile.timestamp;
                    // Example: now 1000, timestamp 400 gives age 600; with a max of 500 the file
                    // is STALE, with 0 it loads. A negative age (timestamp in the future) also
                    // counts as stale.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        // playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist file is new enough => load it!
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null results from STALE, NOT_FOUND, ERROR_LOADING, or a loader that was cancelled or
        // failed; in the last case this method leaves the status at LOADING.
        return playlist;
    }

    /**
     * Reads the persisted status, so callers outside the service can query it; UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(STATUS_PREFERENCE)) {
            // Enum valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(
                    playlistPrefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers can match any of this class's action strings against this prefix.
     */
    public static String getActionPrefix() {
        return  "com.elrebex.online13.Audio71878.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and reports ERROR_SAVING with an error broadcast when
     * the playlist or filename is missing or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // no playlist or no filename => bail out
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // save playlist
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            // The status becomes SAVED only after save returns without an IOException, and only
            // then is PLAYLIST_SAVED broadcast.
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // send broadcast with success
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // send broadcast with error
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns; the field copy feeds broadcastError.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistPrefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString(STATUS_PREFERENCE, newStatus.name());
                playlistPrefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers run setStatus first to report the matching
     * failure state.
     */
    private void broadcastError(String filename, String playlistId) {
        // send broadcast with error
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process; receivers must register with the same
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless a save is in progress, so a save underway is not
        // interrupted by the service ending.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled only while it is pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) are treated as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading so that a cancel arriving during the read turns into
                // CANCELLED_LOADING instead of a load result.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The NOT_LOADED broadcast carries the status set by loadPlaylist, e.g. STALE or
                // NOT_FOUND, letting receivers tell the cases apart.
                if (loadedPlaylist == null) {
                    // send broadcast with error
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (loadedPlaylist != null) {
                    // send broadcast with loaded playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the shared current playlist before receivers are
                    // told, so they can fetch it through getCurrentPlaylist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the current playlist, so a load must have succeeded
                // earlier in this process.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion so error broadcasts can name the playlist even
                // when no expanded playlist is produced.
                String playlistId = playlistToExpand.id;
                // Each id defaults to 0 when absent; callers must supply all four string-array
                // resources.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist;
                // A cancel received before this point stops the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and name and takes
                        // over its source, folder and description, so only the tracks differ.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.source = playlistToExpand.source;
                            expander.name = playlistToExpand.name;
                            expander.folder = playlistToExpand.folder;
                            expander.description = playlistToExpand.description;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel that lands during addTracks wins over any playlist built, reporting
                // CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before currentPlaylist is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // send broadcast with expanded playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving happens last, after receivers already hold the expanded playlist id.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else { // An error occurred and expansion could not be done
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; savePlaylist reports an error when none has
            	// been set.
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is acted on here on the main thread because onHandleIntent would only see it
            // after the queued work finishes; stopSelf then ends the service, and onDestroy
            // cancels again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent, cancel included, is still passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
