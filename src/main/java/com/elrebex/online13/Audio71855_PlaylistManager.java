/*
 * Loads, expands and saves a playlist on the background worker thread of an IntentService, one
 * request at a time, and reports each outcome through in-process local broadcasts. Every step
 * writes a PlaylistStatus both to a volatile field and to SharedPreferences, so the static helpers
 * can query progress without a service instance. The static currentPlaylist links the requests:
 * load and expand replace it, while expand and save read it, so expand needs a prior load or
 * setCurrentPlaylist call. Cancel intents are handled on the main thread in onStartCommand, which
 * flags the loader and expander that the worker thread checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71855_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.elrebex.online13";
    /**
     * Ends with a dot so that suffixes can be appended directly, giving for example
     * "com.elrebex.online13.Audio71855.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = PACKAGE + ".Audio71855.PlaylistManager.";

    /**
     * Private, so outside callers build load requests through createLoadIntent rather than
     * assembling the action themselves.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use "com.elrebex.online13.PlaylistManager.extra.", which lacks the Audio71855
     * segment that the action and broadcast names carry.
     */
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Drops the trailing dot: "com.elrebex.online13.Audio71855.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the enum constant name, which readStatus parses back with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; load handling checks it after loading, and expand handling checks
     * it before building.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance within the process and the other static
     * accessors can share it.
     */
    private static Playlist currentPlaylist;

    public Audio71855_PlaylistManager() {
        super("Audio71855_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the given file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio71855_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent defaults to one day (86400000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file is present, readable and young enough, and returns
     * null otherwise. Each failure sets its own status, which onHandleIntent then forwards in the
     * not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        Playlist playlist = null;

        // Kept in the field so that a cancel or onDestroy on the main thread can mark it CANCELLED
        // while it is reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null and leaves the status the caller set; onHandleIntent then reports a
                // cancel or a not-loaded result.
                if (loader.isCancelled() || loader.hasFailed()) return playlist;
                long age = now - loader.timestamp;
                // Example: with a limit of 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit, so the result is STALE and null. A negative age means a
                // timestamp in the future, which is also treated as stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    newStatus = PlaylistStatus.STALE;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Persists only the failure statuses STALE, NOT_FOUND or ERROR_LOADING, because the
            // success path returns earlier.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus
     * using name(), so valueOf gets a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field; onDestroy skips cancelling it while the status is
            // SAVING, so a save is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from any component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status before calling this;
     * filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any ContextWrapper even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load and any expansion are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * In the IntentService version, all the code to execute on a separate handler
     * thread is contained in this method. This method executes on a separate
     * thread. The intent actions (load, expand, save) are handled synchronously;
     * once started, one runs to completion (success or failure) before another
     * intent is processed.
     *
     * @param intent Used to get information on the requested task.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set the status to loading
                setStatus(PlaylistStatus.LOADING);

                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Cancellation is checked before the result, so a cancel yields
                    // CANCELLED_LOADING even when a playlist was read. An expander left cancelled
                    // by an earlier expand request also counts.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Loading or expanding was cancelled
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist persisted, such as STALE or NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so changes to the static field during expansion do not
                // affect this request.
                final Playlist minimalPlaylist = currentPlaylist;
                String currentPlaylistID = null;
                if (minimalPlaylist != null) {
                    currentPlaylistID = minimalPlaylist.id;

                    // Resource IDs default to 0 when absent; the four arrays are passed to
                    // addTracks in this order.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving: for a null filename "".equals(null) is
                    // false, so with the flag set savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    // A cancel that arrived before expansion starts ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, minimalPlaylist.id);
                        return;
                    } else if (minimalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand or onDestroy can cancel
                            // it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(minimalPlaylist.id, minimalPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Metadata is copied from the minimal playlist so that the
                                // expanded one keeps the same folder, source, description and
                                // version.
                                expander.folder = minimalPlaylist.folder;
                                expander.source = minimalPlaylist.source;
                                expander.description = minimalPlaylist.description;
                                expander.version = minimalPlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks takes precedence over
                    // any playlist that was produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and currentPlaylist
                        // switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the minimal one before the broadcast,
                            // so a later save or expand uses it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in this same worker call, after the expanded broadcast; it
                        // changes the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds; the intent supplies only the target
                // filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
        // reaches the work in progress instead of waiting behind it in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation pass.
            this.stopSelf();
        }
        // The superclass queues the intent for onHandleIntent, where a cancel action does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
