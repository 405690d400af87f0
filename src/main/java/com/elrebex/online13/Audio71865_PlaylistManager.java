/*
 * An IntentService that loads, expands and saves one playlist kept in a static field, persisting
 * each phase to shared preferences and reporting outcomes as local broadcasts. IntentService runs
 * onHandleIntent for one queued intent at a time on its worker thread: LOAD opens a file and
 * checks its age, EXPAND builds a bigger playlist on top of the loaded one from string-array
 * resources, and SAVE writes the current playlist. CANCEL is caught in onStartCommand on the main
 * thread, which flags the loader, expander and cancelled field that the worker is using, so those
 * fields are volatile. Static helpers read the persisted status so other components can check
 * progress without talking to the service.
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

public class Audio71865_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader; // kept so an active load can be cancelled before it completes

    private volatile Playlist.PlaylistExpander expander; // only need this member to cancel an active expand before it completes
    
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it lasts for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives this service instance and is shared with other components through
     * getLoadedPlaylist and setLoadedPlaylist; EXPAND always builds on whatever it holds.
     */
    private static Playlist loadedPlaylist;
    
    public Audio71865_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio71865_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * whatever its timestamp; an intent without this extra gets the one-day default instead.
     */
    static
    Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(Actions.LOAD, null, context, Audio71865_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected
    void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(Actions.LOAD.equals(action))
            {
                // Written before the filename is checked, so isLoading reports true briefly even
                // for an empty filename, until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(Extras.FILENAME);
                
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                
                if((filename != null) && !"".equals(filename))
                {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Any of three cancel signals turns the result into CANCELLED_LOADING even
                    // when a playlist was read; loadPlaylist has by then already passed it to
                    // AudioService, but loadedPlaylist keeps its old value.
                    if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if(newPlaylist != null)
                        {
                            loadedPlaylist = newPlaylist;

                            if(loadedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Broadcasts.PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(Extras.FILENAME, filename);
                                broadcastIntent.putExtra(Extras.PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // send not-loaded broadcast
                            final Intent broadcastIntent = new Intent();
                            // status here is whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reports
                            // failure without throwing.
                            broadcastIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Extras.STATUS, status.name());
                            broadcastIntent.putExtra(Extras.FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(Actions.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Reads the static field once into a local, so a setLoadedPlaylist call from
                // elsewhere cannot change the source partway through.
                final Playlist sourcePlaylist = loadedPlaylist;
                
                Playlist expandedPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                
                if(sourcePlaylist != null)
                {
                    // Each extra must name a string-array resource; a missing one leaves 0, and
                    // Resources throws NotFoundException for it.
                    final int filesResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    
                    filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename passes this check because "".equals(null) is false; with the
                    // flag true, savePlaylist then rejects the null name and reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    
                    // Checked before the resource arrays are read, so a cancel that arrived while
                    // this intent was queued skips the work.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if(sourcePlaylist != null)
                    {
                        final Resources resources = getResources();
                        
                        if(resources != null)
                        {
                            // Stored in the field before building so a CANCEL handled on the main
                            // thread can reach it; the metadata copied below carries the source
                            // playlist's header into the result.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            
                            if(expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypesStr = resources.getStringArray(trackTypesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.title = sourcePlaylist.title;
                                expander.source = sourcePlaylist.source;
                                expander.version = sourcePlaylist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    
                    // Checked after build so a cancel that lands mid-build discards the result
                    // even when build returned a playlist.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    
                    if(expandedPlaylist != null)
                    {
                        // Status is EXPANDED before AudioService hears of the result, so a status
                        // read from that callback already shows the expansion done.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, before loadedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        loadedPlaylist = expandedPlaylist;
                        
                        if(loadedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(Extras.PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay persisted.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                }
                else
                {
                    // No playlist is loaded, so the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(Actions.SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or a
                // null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra(Extras.FILENAME);
                
                savePlaylist(loadedPlaylist, filename);
            }
            else if(Actions.CANCEL.equals(action))
            {
                // cancel is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread when the intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while the worker is still busy with an earlier intent.
     */
    @Override
    public
    int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if((intent != null) && Actions.CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if(loader != null)
            {
                // The loader is cancelled by setting its state directly; loadPlaylist and
                // onHandleIntent see it through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if(expander != null)
            {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy; the intent already running in
            // onHandleIntent carries on and meets the flags set above.
            stopSelf();
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public
    void onCreate()
    {
        super.onCreate();
        
        // onCreate runs before any intent is handled, so the broadcaster exists for every send
        // below.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public
    void onDestroy()
    {
        // While saving, the loader field holds the saving loader, so it is left alone and a write
        // in progress is not cut short; a pending or running load is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if((loader != null) && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
            }
        }
        
        if((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws for any stored text that is
     * not a constant name, and setStatus only ever writes names.
     */
    static
    PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(StorageConstants.PREFERENCES_NAME, MODE_PRIVATE);
        
        if((sharedPreferences != null) && sharedPreferences.contains(StorageConstants.STATUS))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(StorageConstants.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    static
    Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static
    void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static
    boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static
    boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed, leaving the
     * reason in status; only a FRESH read tells AudioService.
     */
    private
    Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null)
        {
            try
            {
                // Taken before open, so the age is measured from the start of the call rather than
                // after the file has been read.
                final long currentTimeMillisecs = System.currentTimeMillis();
                
                loader.open(this, filename);
                
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageMillisecs = (currentTimeMillisecs - loader.timestamp);
                    
                    // With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old
                    // gives a larger age and STALE; a timestamp in the future gives a negative age
                    // and is also STALE; a max age of 0 accepts any age.
                    if(maxAgeMillisecs > 0 && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * On success the status goes to SAVED and a PLAYLIST_SAVED broadcast names the file; a bad
     * argument or an IOException from save sets ERROR_SAVING and sends an error broadcast instead.
     */
    private
    void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean canSave = (playlist != null) && (filename != null) && (!"".equals(filename));
        
        if(canSave)
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field with one wrapping the playlist, so onStartCommand's cancel
            // reaches the saving loader, while onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcasts.PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extras.FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    canSave = false;
                }
            }
        }
        
        if(!canSave)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first so a following broadcastError sends the new value; commit writes
     * synchronously, so readStatus elsewhere sees the change once this returns.
     */
    private
    void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        final SharedPreferences sharedPreferences = getSharedPreferences(StorageConstants.PREFERENCES_NAME, MODE_PRIVATE);
        
        if(sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if(editor != null)
            {
                editor.putString(StorageConstants.STATUS, this.status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either or
     * both being absent; the status extra is always present.
     */
    private
    void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcasts.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extras.STATUS, status.name());
        
        if(filename != null)
        {
            broadcastIntent.putExtra(Extras.FILENAME, filename);
        }
        
        if(playlistId != null)
        {
            broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Preference file and key shared by setStatus and readStatus; changing either means previously
     * stored status is no longer found and reads as UNKNOWN.
     */
    private static
    class StorageConstants
    {
        public static final String PREFERENCES_NAME = "com.elrebex.online13.Audio71865.PlaylistManager";
        
        public static final String STATUS = "STATUS";
    }
    
    /**
     * Action names are built from getActionPrefix, so they change with it.
     */
    private static
    class Actions
    {
        public static final String LOAD = Audio71865_PlaylistManager.getActionPrefix() + "action.LOAD";

        public static final String CANCEL = Audio71865_PlaylistManager.getActionPrefix() + "action.CANCEL";

        public static final String EXPAND = Audio71865_PlaylistManager.getActionPrefix() + "action.EXPAND";
        
        public static final String SAVE = Audio71865_PlaylistManager.getActionPrefix() + "action.SAVE";
    }
    
    private static
    class Broadcasts
    {
        public static final String PREFIX = Audio71865_PlaylistManager.getActionPrefix() + "broadcast.";
        
        public static final String ERROR = PREFIX + "ERROR";

        public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        
        public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        
        public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        
        public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
    }
    
    /**
     * Protected so code in the same package can put these keys into intents; extras use their own
     * fixed prefix, not getActionPrefix.
     */
    protected static
    class Extras
    {
        public static final String PREFIX = "com.elrebex.online13.PlaylistManager.extra.";
        
        public static final String STATUS = PREFIX + "STATUS";
        
        public static final String FILENAME = PREFIX + "FILENAME";
        
        public static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";

        public static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        
        public static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        
        public static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        
        public static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        
        public static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        
        public static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
    }

    /**
     * Shared by Actions and Broadcasts; intents and receivers elsewhere must use the same strings
     * for the matching to succeed.
     */
    public static
    String getActionPrefix()
    {
        return "com.elrebex.online13" + ".Audio71865.PlaylistManager.";
    }

}
