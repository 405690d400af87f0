/*
 * Loads, expands and saves a single playlist on a background worker, one request at a time.
 * Progress is kept as a status that is also written to SharedPreferences, and each outcome is
 * announced with a local broadcast. A load reads a file through Playlist.PlaylistLoader, rejects
 * it if it is too old, and publishes the result in the static currentPlaylist. An expand builds a
 * new playlist from that current playlist's metadata plus four string-array resources, and can
 * then save it. Cancel requests are caught in onStartCommand on the main thread and set flags that
 * the worker checks between steps.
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
 * Each queued intent is handled in turn on the single worker thread that IntentService provides,
 * so load, expand and save never overlap.
 */
public class Audio71853_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the text returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.elrebex.online13.Audio71853.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71853.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elrebex.online13.Audio71853.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71853.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elrebex.online13.Audio71853.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are read from incoming intents and also written into outgoing broadcasts.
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

    /**
     * The status is stored in this preferences file so the static helpers can read it without a
     * service instance.
     */
    private static final String sharedPrefsName = "com.elrebex.online13.Audio71853.PlaylistManager";

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    public Audio71853_PlaylistManager() {
        super("Audio71853_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below uses this manager, which relies on onCreate running before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is one day (24 × 60 × 60 × 1000 = 86400000
                // ms); createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while loadPlaylist is running, so the result counts only
                    // if neither the flag nor either helper was cancelled.
                    boolean success = !cancelled 
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled());
                    if (success) {
                        // A null playlist here carries the status loadPlaylist left behind, such
                        // as STALE or NOT_FOUND, and that status is sent with the broadcast.
                        if (playlist != null) {
                            Intent broadcast = null;
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before sending, because
                            // LocalBroadcastManager delivers later on the main thread and
                            // receivers may call getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = null;
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancellation is reported as an ERROR broadcast whose status is
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                // Taking a local copy keeps the playlist being expanded fixed even if the static
                // field changes meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    playlistId = original.id;
                    // Callers must supply all four IDs; an ID of 0, or one that does not name a
                    // string array, makes getStringArray throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read, so a cancel sent
                    // before the expand starts does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] dscrs = res.getStringArray(descriptionsResId);
                                String[] dlTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.title = original.title;
                                playlistExpander.source = original.source;
                                playlistExpander.description = original.description;
                                playlistExpander.version = original.version;
                                // The four arrays go to addTracks as parallel lists, and build
                                // returns the expanded playlist.
                                expanded = playlistExpander.addTracks(files, titles, dscrs, dlTypes).build();
                            }
                        }
                    }
                    // onStartCommand may have cancelled the expander while addTracks ran; in that
                    // case the result is dropped and not published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told about the new playlist before receivers get
                        // the broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = null;
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs at once on the same thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is; a null playlist or an empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here.
           }
        }
    }

    /**
     * Returns null whenever the load does not finish, and records why in the status. For example,
     * with timestamp 1000 and now 90000000, the age is 89999000, which is above 86400000, so the
     * result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the loader was cancelled or failed, null is returned and the status is left
                // unchanged.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                final long age = now - playlistLoader.timestamp;
                // A negative age means the timestamp is later than now, and that case is also
                // treated as stale; a maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age  < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
               
                AudioService.onPlaylistLoaded(playlist);
                
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes to disk synchronously on the worker thread, so a later getStatus from another
     * component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS, newStatus.name());
                ed.commit();
            }
        }
    }
    
    /**
     * The status comes from the field, so callers set it before calling this; a null filename or
     * id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = null;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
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
    
    /**
     * Saves through a new loader that wraps the playlist. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = playlist != null && filename != null && !"".equals(filename);
        if (success) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onStartCommand and onDestroy reach it while the
            // save is running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = null;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone, so a save still in progress is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Receivers can use this prefix to match every action and broadcast name this service uses.
     */
    public static String getActionPrefix() {
        return "com.elrebex.online13.Audio71853.PlaylistManager.";
    }
    
    /**
     * The static accessors share the playlist with other components without needing a service
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. Only setStatus writes this key, using name(),
     * so valueOf gets a valid constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
        
    }
    
    /**
     * A max age of 0 turns off the staleness check, so the file is loaded whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * These checks read the stored status rather than the instance field, so they work even when
     * the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
   
    /**
     * Key for the status string inside the sharedPrefsName preferences file.
     */
    private static final String STATUS = "STATUS";
}
