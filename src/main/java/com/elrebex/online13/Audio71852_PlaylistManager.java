/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a private
 * SharedPreferences file, and the static helpers read that file so other components can ask
 * whether a load, expand or save is under way. The current playlist sits in a static field: a load
 * sets it, an expand builds from it and replaces it, and a save writes out whatever it holds, so
 * an expand or save needs a prior load or a call to setLoadedPlaylist. Cancel requests are acted
 * on in onStartCommand on the main thread, which is why the fields it touches are volatile.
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
 * An IntentService subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio71852_PlaylistManager extends IntentService {
    /**
     * Replaced with a new loader by every load and every save; onStartCommand and onDestroy read
     * it from the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The last status set on this instance; broadcasts copy its name into EXTRA_STATUS, while
     * readStatus sees the copy persisted by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared in this class, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    private static final String PREFS_NAME =
            "com.elrebex.online13.Audio71852.PlaylistManager";

    /**
     * Static, so it outlives a service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist callers; it is assigned before each LOADED or EXPANDED broadcast.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcaster;

    public static final String ACTION_LOAD =
            "com.elrebex.online13.Audio71852.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.elrebex.online13.Audio71852.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.elrebex.online13.Audio71852.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.elrebex.online13.Audio71852.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.elrebex.online13.Audio71852.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.elrebex.online13.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.elrebex.online13.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum age of a cached copy of the playlist before it is refreshed.
    private static final long DEFAULT_MAX_AGE = 1*24*60*60*1000;

    public Audio71852_PlaylistManager() {
        super("Audio71852_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFS_NAME +
                ".";
    }

    /**
     * Reads the status that setStatus committed from the worker thread and returns UNKNOWN when
     * none has been stored; Enum.valueOf throws IllegalArgumentException if the stored text names
     * no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets a caller provide the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; passing it to startService queues the load for
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio71852_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a cached playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster exists before any intent is handled, and every broadcast from this class
        // stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saving loader, so it is not marked cancelled
        // and the save is left to run.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which disables the age check; an intent
                // without the extra falls back to one day, 86,400,000 ms.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                // A missing or empty filename ends the request with ERROR_LOADING, and the error
                // broadcast carries no filename when it was null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load finishes, so a cancel that arrives mid-load yields
                // CANCELLED_LOADING even when a playlist was read; a cancelled expander left from
                // an earlier expand in this instance also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers NOT_FOUND, STALE and ERROR_LOADING, so the status extra
                // carries whatever loadPlaylist left and tells receivers which case happened.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before sending, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = loadedPlaylist;
                // An expand without a loaded playlist ends at once with ERROR_EXPANDING and no ids
                // in the error broadcast.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String basePlaylistId = basePlaylist.id;
                // Callers must supply all four array ids; 0, the default, is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving after expansion needs the flag and a non-empty filename; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        ((!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                // Expand the basic playlist, unless it has been cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The base playlist's title, source, description and version are copied
                        // onto the expander, the four arrays go to addTracks together, and build
                        // yields the expanded playlist.
                        expander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = basePlaylist.title;
                            expander.source = basePlaylist.source;
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;
                            expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                        }
                    }
                }
                // Do not broadcast if the expansion has been cancelled.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist; loadedPlaylist becomes the expanded
                    // one just after.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced only after AudioService has been given the
                        // expanded playlist, then the broadcast carries the new id.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the EXPANDED broadcast, so
                    // the status moves on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when the intent is handled; a null playlist
                // leads to ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancel requests are handled in onStartCommand(). */
            }
        }
    }

    /**
     * The clock is read before open, and the age test uses the loader's timestamp before
     * readPlaylist reads the playlist itself. A cancelled or failed open returns null and leaves
     * the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    return loadedPlaylist;
                }
                long age = now - loader.timestamp;
                // Example: with the one-day default, a playlist written two days ago has an age of
                // 172,800,000 ms, which is over the limit, so it is STALE. A timestamp in the
                // future gives a negative age and is also STALE; a max age of 0 accepts any age.
                if ((maxAgeMillis > 0)
                        && ((age < 0)
                        || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist on the worker thread before
                // onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; it
                // sets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING, as does an IOException from save; only a successful save returns early.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId
        );
    }

    /**
     * commit writes synchronously, so readStatus calls from other components see the new value
     * once setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name()
                                );
                editor.commit();
            }
        }

    }

    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the status before calling
     * here; null filename or listId arguments leave their extras out.
     */
    private void broadcastError(String filename, String listId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (listId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, listId);
        }
        broadcaster.sendBroadcast(broadcastIntent
        );
    }
}
