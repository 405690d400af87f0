/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status name kept in private SharedPreferences. Callers send
 * action intents. onHandleIntent sends LOAD to loadPlaylist, builds EXPAND results with a
 * PlaylistExpander fed from string-array resources, and sends SAVE to savePlaylist. A successful
 * LOAD or EXPAND stores its result in a static field, and later EXPAND and SAVE requests read that
 * field. CANCEL is handled in onStartCommand on the main thread: it sets a volatile flag and
 * cancels the active loader or expander, and the worker checks these after each step.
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

public class Audio71868_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.elrebex.online13";

    /**
     * Action names are this prefix plus a verb, and onHandleIntent matches the full string with
     * equals.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio71868.PlaylistManager.action.";

    /**
     * Unique identifier for preferences related to this component.
     */
    private static final String PREFERENCES_ID = PACKAGE_NAME + ".Audio71868.PlaylistManager";

    /**
     * setStatus writes the PlaylistStatus name under this key, and readStatus reads it back.
     */
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers should
     * read them through these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    private static final String ACTION_LOAD = Audio71868_PlaylistManager.ACTION_PREFIX + "LOAD";

    /**
     * Extra for action {@link com.elrebex.online13.Audio71868_PlaylistManager#ACTION_LOAD}, {@link com.elrebex.online13.Audio71868_PlaylistManager#ACTION_EXPAND}
     * and {@link com.elrebex.online13.Audio71868_PlaylistManager#ACTION_SAVE}
     */
    protected static final String EXTRA_FILENAME = Audio71868_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long for LOAD. If it is absent, onHandleIntent uses one day. A value of 0 or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = Audio71868_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = Audio71868_PlaylistManager.ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = Audio71868_PlaylistManager.ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = Audio71868_PlaylistManager.ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILES_RES_ID = Audio71868_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = Audio71868_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio71868_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = Audio71868_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not an empty string; the expanded playlist is then
     * saved to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio71868_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name current at send time, e.g. NOT_FOUND or STALE on a not-loaded
     * broadcast.
     */
    private static final String EXTRA_STATUS = Audio71868_PlaylistManager.EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audio71868.PlaylistManager.broadcast.";

    /**
     * Broadcast when a playlist has been successfully loaded.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = Audio71868_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast when a Playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio71868_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent with the new playlist id after EXPAND succeeds, before any follow-up save.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio71868_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Sent with the filename, only after loader.save returns without an IOException.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = Audio71868_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent for failures and cancellations, with the status name and, when known, the filename or
     * playlist id.
     */
    private static final String BROADCAST_ERROR = Audio71868_PlaylistManager.BROADCAST_PREFIX + "ERROR";

    /**
     * Extra for the {@link Audio71868_PlaylistManager#BROADCAST_PLAYLIST_LOADED},
     * {@link Audio71868_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED} and
     * {@link Audio71868_PlaylistManager#BROADCAST_ERROR} broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = Audio71868_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The playlist currently in use.
     */
    private static Playlist currentPlaylist;

    /**
     * PlaylistLoader object that's currently loading or saving a playlist file.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * PlaylistExpander object that's currently expanding a Playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread and read on the worker thread. Nothing here clears it, so any
     * later LOAD or EXPAND handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used by the broadcasts. Other components read the
     * persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio71868_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio71868_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for loading a playlist. The maximum age is set to 0, so the file is never
     * considered stale.
     *
     * @param context The context of the receiver.
     * @param filename Filename for the playlist.
     *
     * @return intent for loading playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio71868_PlaylistManager.ACTION_LOAD, null, context, Audio71868_PlaylistManager.class);
        intent.putExtra(Audio71868_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, overriding the one-day default that
        // applies when this extra is missing.
        intent.putExtra(Audio71868_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Loads a previously saved playlist.
     *
     * @param filename The playlist filename.
     * @param maxAgeMillis The maximum age of the file. If set to 0 or less, the file is considered fresh and loaded.
     *
     * @return previously saved playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null unless the file opens without cancellation or failure and passes the age
        // check; onHandleIntent treats null as not loaded.
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it while open or
        // readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or failed without throwing, no status is set here: it
                // stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsedSinceModified = now - loader.timestamp;
                    // Accepts the file when the check is off or its age is within 0..maxAgeMillis.
                    // With one day, a file saved 2 hours ago (7200000) loads, 25 hours is STALE,
                    // and a future timestamp (negative age) is also STALE.
                    if (maxAgeMillis <= 0 || !(elapsedSinceModified < 0 || elapsedSinceModified > maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Indicates whether a playlist is currently being expanded.
     *
     * @return true if a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so any component can ask even when the service is not
        // running. The answer is the last status written.
        return PlaylistStatus.EXPANDING == Audio71868_PlaylistManager.readStatus(context);
    }

    /**
     * Indicates whether a playlist is currently being loaded or expanded.
     *
     * @return true if a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio71868_PlaylistManager.readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Indicates whether a playlist is currently being saved or expanded.
     *
     * @return true if a playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio71868_PlaylistManager.readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preferences name and mode as setStatus, so both sides see the same entry.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        // With no stored key the result is UNKNOWN. Otherwise the stored enum name is turned back
        // into a constant with valueOf.
        if (prefs != null && prefs.contains(PREF_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the part shared by the action and broadcast prefixes, without their "action." or
     * "broadcast." segment.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio71868.PlaylistManager.";
    }

    /**
     * Static, so it is shared across service instances. LOAD, EXPAND and this setter replace it;
     * EXPAND and SAVE read it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist object to a Playlist XML file.
     *
     * @param playlist The playlist object to be saved.
     * @param filename The playlist filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename or empty filename end with ERROR_SAVING and an error
        // broadcast, which includes the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running instead of cancelling
        // it.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier LOAD, so a CANCEL now targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status value and saves it in the preferences.
     *
     * @param status the value to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts sent later on this thread report the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                // commit writes synchronously, so the value is stored before setStatus returns and
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels pending asynchronous tasks.
     */
    @Override
    public void onDestroy() {
        // A running load is stopped by setting its state directly. While saving, the loader is
        // left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles intents meant to control this service ({@link Intent}).
     *
     * @param intent The incoming Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so an empty filename shows LOADING
                // briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is detected three ways: the flag, the loader's state, or the
                    // state of an expander left from an earlier EXPAND on this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Null covers stale, not found, load error, and open failures that leave
                        // the status at LOADING; the not-loaded broadcast carries the status so
                        // receivers can tell them apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Cancellation wins even if the file was read. currentPlaylist is
                        // unchanged, though loadPlaylist may already have handed the playlist to
                        // AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = null;
                Playlist playlist = null;
                String unexpandedPlaylistId = "";
                if (currentPlaylist != null) {
                    unexpandedPlaylist = currentPlaylist;
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // Each id names a string array. Entries at the same index across the four
                    // arrays are passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, so saving is attempted, and savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so onStartCommand can cancel it during addTracks.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata, so the expanded playlist
                                // keeps its id, title, description, folder and version.
                                expander.description = unexpandedPlaylist.description;
                                expander.folder = unexpandedPlaylist.folder;
                                expander.title = unexpandedPlaylist.title;
                                expander.version = unexpandedPlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during addTracks throws away the result and
                    // currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                            // Order: set the status, notify AudioService with the new playlist,
                            // swap currentPlaylist, broadcast, then optionally save, which moves
                            // the status on to SAVING or SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        // The save runs on the same worker thread after the broadcast. If it
                        // fails, a separate error broadcast is sent and the expansion is not
                        // undone.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        // Reached when the expander was not built or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast has no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist. savePlaylist handles a missing filename or a
                // null playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here since cancellation is processed in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so CANCEL
     * takes effect at once instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stops the service, which makes onDestroy run its own cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
