/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources,
 * saving to a file) one request at a time on the IntentService worker thread, chosen by the
 * incoming intent's action. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static helpers readStatus, isLoading, isSaving and isExpanding can
 * report progress to other components without a service instance. The static currentPlaylist links
 * the requests: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE work on it. Outcomes go
 * out as local broadcasts whose actions start with getActionPrefix(), while CANCEL is caught in
 * onStartCommand so it can flag the worker thread's job as it runs.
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
 * This is a service class that handles loading, expanding and saving
 * playlists.
 */
public class Audio71864_PlaylistManager extends IntentService {

    /** The name of this class */
    private static final String TAG = "Audio71864_PlaylistManager";

    /**
     * Broadcast actions are this prefix plus a suffix such as broadcast.ERROR. Intent extras use
     * the separate "com.elrebex.online13.PlaylistManager.extra." keys, so receivers must
     * match both spellings exactly.
     */
    public static String getActionPrefix() {
        // The returned string already ends with a dot, so callers append a suffix such as
        // "broadcast.PLAYLIST_LOADED" with no separator.
        return "com.elrebex.online13.Audio71864.PlaylistManager.";
    }

    /**
     * Generates an <code>Intent</code> to load the specified file
     * 
     * @return the <code>Intent</code>
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The action string must match the LOAD branch in onHandleIntent exactly, and the explicit
        // class makes the intent reach this service.
        Intent i = new Intent(
                "com.elrebex.online13.Audio71864.PlaylistManager.action.LOAD",
                null, context, Audio71864_PlaylistManager.class);
        i.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // max_age > 0, so a load built here reads the file whatever its timestamp; an intent
        // without this extra gets the one-day default instead.
        i.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);
        return i;
    }

    /** The status values */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Currently loaded playlist */
    private static Playlist currentPlaylist = null;

    /** Used to read and write the playlist file */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Used to create the next playlist object */
    private volatile Playlist.PlaylistExpander expander;

    /** Set to true if the load or expand process is cancelled */
    private volatile boolean cancelled;

    /** The broadcast manager to notify UI */
    private LocalBroadcastManager mBroadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio71864_PlaylistManager() {
        super(TAG);
    }

    /**
     * Returns the parsed playlist only when the file opens, the loader is neither cancelled nor
     * failed, and the file is fresh enough; otherwise it returns null and the status shows why. If
     * the loader reports cancelled or failed after open, no status is set here, so LOADING from
     * the caller remains.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long current_time = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long file_age = current_time - playlistFile.timestamp;
                    // Example: with max_age 86400000 and a timestamp two days old, file_age is
                    // 172800000, which exceeds max_age, so the result is STALE. A negative age,
                    // meaning a timestamp in the future, is treated as stale too.
                    if (max_age > 0 && (file_age < 0 || file_age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent makes it
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not sent as an error broadcast; the caller sees null and sends
                // PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the status from the shared preferences
     * 
     * @param context
     *            The context of the calling object
     * @return the status read from preferences or UNKNOWN if none found.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If nothing has been stored yet the result is UNKNOWN. Enum valueOf throws
        // IllegalArgumentException for a stored string that names no PlaylistStatus constant.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        String status;
        // The file name and the "STATUS" key must match those in setStatus, or readers will never
        // see the worker's progress.
        SharedPreferences pm_prefs = context.getSharedPreferences(
                "com.elrebex.online13.Audio71864.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pm_prefs != null) {
            if (pm_prefs.contains("STATUS")) {
                status = pm_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(status);
            }
        }
        return ps;
    }

    /**
     * Makes the specified <code>Playlist</code> the current one
     * 
     * @param playlist
     *            the <code>Playlist</code> to make the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code set the playlist that a later EXPAND or SAVE request works on, without a
        // LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file
     * 
     * @param playlist
     *            The playlist to be saved
     * @param filename
     *            The name to give the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so every path that does not reach a successful save falls through to
        // ERROR_SAVING: a null playlist, a null or empty filename, or an IOException from save.
        boolean save_error = true;
        if ((playlist != null) && (filename != null)
                && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // If save throws, SAVED is never set and no PLAYLIST_SAVED broadcast goes out.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent report = new Intent();
                report.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                report.addCategory(Intent.CATEGORY_DEFAULT);
                report.putExtra(
                        "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                        filename);
                mBroadcaster.sendBroadcast(report);
                save_error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (save_error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case broadcastError leaves out the FILENAME
            // extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the specified status in the shared preferences
     * 
     * @param status
     *            The status to store
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it. commit writes synchronously,
        // so a readStatus call made after this returns sees the new value.
        this.status = status;
        SharedPreferences pm_prefs = getSharedPreferences(
                "com.elrebex.online13.Audio71864.PlaylistManager",
                Context.MODE_PRIVATE);
        if (pm_prefs != null) {
            SharedPreferences.Editor ped = pm_prefs.edit();
            if (ped != null) {
                ped.putString("STATUS", status.name());
                ped.commit();
            }
        }
    }

    /**
     * This creates an intent to send a broadcast with the playlist status and
     * the specified filename and/or playlist id
     * 
     * @param filename
     *            the name of the file for the playlist
     * @param pl_id
     *            the id of the playlist
     */
    private void broadcastError(String filename, String pl_id) {
        // The STATUS extra is whatever the status field holds right now, so callers set the
        // specific error or cancel status before calling this.
        Intent report = new Intent();
        report.setAction(getActionPrefix()
                + "broadcast.ERROR");
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            report.putExtra(
                    "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (pl_id != null) {
            report.putExtra(
                    "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID",
                    pl_id);
        }
        mBroadcaster.sendBroadcast(report);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading here, and isSaving counts it as saving too, so both return
     * true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /* Get the broadcast manager */
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save that onDestroy interrupts is
        // not marked cancelled; otherwise a running or pending loader is set to CANCELLED
        // directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A LOAD intent without the MAX_AGE extra gets the one-day default below, while
            // newLoadIntent always sends 0, which turns the age limit off.
            if (("com.elrebex.online13.Audio71864.PlaylistManager.action.LOAD")
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent
                        .getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
                /* Set maximum age of cached file to 1 day by default */
                final long max_age = intent.getLongExtra(
                        "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING with no
                // FILENAME extra when filename is null.
                if ((filename != null) && !("".equals(filename))) {
                    playlist = loadPlaylist(filename, max_age);
                    // Cancellation can come from the flag set in onStartCommand, from the loader's
                    // own state, or from an expander left in the field by an earlier EXPAND in
                    // this service instance. Any of these outweighs a successfully loaded
                    // playlist.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile
                                    .isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        /* Loading was cancelled */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent report = new Intent();
                            report.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            report.addCategory(Intent.CATEGORY_DEFAULT);
                            report.putExtra(
                                    "com.elrebex.online13.PlaylistManager.extra.STATUS",
                                    status.name());
                            report.putExtra(
                                    "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                                    filename);
                            mBroadcaster.sendBroadcast(report);

                        } else {
                            if ((playlist != null)) {
                                Intent report = new Intent();
                                report.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_LOADED");
                                report.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                report.putExtra(
                                        "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                                        filename);
                                report.putExtra(
                                        "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                mBroadcaster.sendBroadcast(report);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("com.elrebex.online13.Audio71864.PlaylistManager.action.EXPAND")
                    .equals(action)) {
                // EXPAND builds a new playlist from the current one plus tracks named by four
                // string-array resource ids. If there is no current playlist, it goes straight to
                // ERROR_EXPANDING with neither id nor filename.
                setStatus(PlaylistStatus.EXPANDING);
                String playlist_id = "";
                Playlist old_playlist = currentPlaylist;
                if (old_playlist != null) {
                    /* Get the ID of the old playlist */
                    playlist_id = old_playlist.id;
                    // Each of the four ids defaults to 0. Callers must supply real array ids,
                    // because Resources.getStringArray throws Resources.NotFoundException for an
                    // id that names no array, and nothing here catches it.
                    final int file_resource = intent.getIntExtra(
                            "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int title_resource = intent.getIntExtra(
                            "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int desc_resource = intent.getIntExtra(
                            "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int type_resource = intent.getIntExtra(
                            "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null FILENAME with SAVE_AFTER_EXPANDING true
                    // still gives save_playlist true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    final boolean save_playlist = !("".equals(filename))
                            && intent
                                    .getBooleanExtra(
                                            "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);
                    Playlist newPlaylist = null;
                    // The cancel flag is checked only once, before building; a cancel that arrives
                    // during the build is caught through the expander's own state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    } else {
                        Resources resources;
                        if (old_playlist != null
                                && (resources = getResources()) != null) {
                            // Stored in the field, not a local, so onStartCommand and onDestroy
                            // can cancel it while addTracks and build run on this thread.
                            expander = new Playlist.PlaylistExpander(
                                    old_playlist.id,
                                    old_playlist.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(file_resource);
                                String[] titles = resources
                                        .getStringArray(title_resource);
                                String[] descriptions = resources
                                        .getStringArray(desc_resource);
                                String[] types = resources
                                        .getStringArray(type_resource);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The old id and title go to the constructor, and the old
                                // playlist's title, source, description and version are copied
                                // over, so the expanded playlist keeps the old metadata.
                                playlistExpander.title = old_playlist.title;
                                playlistExpander.source = old_playlist.source;
                                playlistExpander.description = old_playlist.description;
                                playlistExpander.version = old_playlist.version;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the build wins even when build returned a playlist, so that
                    // playlist is dropped and currentPlaylist is not changed.
                    if ((expander != null) && (expander.isCancelled())) {
                        /* Expanding was cancelled */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it becomes current
                            // and before PLAYLIST_EXPANDED is broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent report = new Intent();
                                report.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_EXPANDED");
                                report.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                report.putExtra(
                                        "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                mBroadcaster.sendBroadcast(report);
                            }
                            /* Save the expanded playlist if requested */
                            if (save_playlist) {
                                // Saving runs only after the EXPANDED broadcast, so receivers see
                                // EXPANDED and then SAVING followed by SAVED or ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            /* An error occurred */
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                } else {
                    /* An error occurred */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.elrebex.online13.Audio71864.PlaylistManager.action.SAVE")
                    .equals(action)) {
                // Saves whatever playlist is current. If none is, savePlaylist reports
                // ERROR_SAVING and broadcasts an error carrying the filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (("com.elrebex.online13.Audio71864.PlaylistManager.action.CANCEL")
                    .equals(action)) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so this is the only place a running load or expansion can be interrupted.
            if (("com.elrebex.online13.Audio71864.PlaylistManager.action.CANCEL")
                    .equals(action)) {
                /*
                 * Runs outside the worker thread, so a running load or
                 * expansion can be flagged as cancelled here
                 */
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels anything still running, apart
                // from a save in progress.
                stopSelf();
            }
        }
        // The super call still queues this intent for onHandleIntent, even for CANCEL, where the
        // matching branch does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

}
