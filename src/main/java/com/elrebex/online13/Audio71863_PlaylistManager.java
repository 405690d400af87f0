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
 * 
 * Service that loads, expands and saves playlists.
 *
 */
public class Audio71863_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts all begin with the string returned by getActionPrefix(), so a
	 * receiver can match on that prefix.
	 */
	private static final String ACTION_LOAD = "com.elrebex.online13.Audio71863.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71863.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elrebex.online13.Audio71863.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71863.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elrebex.online13.Audio71863.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * exact strings.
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

	/*
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;
	/* 
	 * Reference to current playlist loader, so we can cancel if we need to. 
	 */
	private volatile Playlist.PlaylistLoader loader;
	/* 
	 * Reference to current playlist expander, so we can cancel if we need to. 
	 */
	private volatile Playlist.PlaylistExpander expander;
	/*
	 * Whether loading, expanding or saving has been cancelled.
	 */
	private volatile boolean cancelled;
	/*
	 * Reference to manager to use for broadcasting.
	 */
	private LocalBroadcastManager broadcastManager;
	/*
	 * Status of playlist after loading, saving, expanding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio71863_PlaylistManager()
    {
        // The name labels the single worker thread, which handles queued intents one at a time.
        super("Audio71863_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist.
     * 
     * @param context context the intent is created for
     * @param filename file to load the playlist from
     * @return intent that loads the playlist without an age limit
     */
    static Intent createLoadIntent( Context context, String filename )
    {
		Intent intent = new Intent( Audio71863_PlaylistManager.ACTION_LOAD, null, context, Audio71863_PlaylistManager.class );
		intent.putExtra( Audio71863_PlaylistManager.EXTRA_FILENAME, filename );
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent uses its one-day default.
		intent.putExtra( Audio71863_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l );
		
    	return intent;
    }

    /**
     * Asynchronously handles the action for this intent. 
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * 
     * Sends a broadcast with action:
     * - {@link Audio71863_PlaylistManager#BROADCAST_PLAYLIST_LOADED} if action is
     *   {@link Audio71863_PlaylistManager#ACTION_LOAD} and the playlist was loaded.
     * - {@link Audio71863_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED} if action is
     *   {@link Audio71863_PlaylistManager#ACTION_LOAD} and the playlist wasn't loaded.
     * - {@link Audio71863_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED} if action is 
     *   {@link Audio71863_PlaylistManager#ACTION_EXPAND} and the playlist was expanded.
     * - {@link Audio71863_PlaylistManager#BROADCAST_PLAYLIST_SAVED} if action is 
     *   {@link Audio71863_PlaylistManager#ACTION_SAVE} and the playlist was saved.
     * - {@link Audio71863_PlaylistManager#BROADCAST_ERROR} if there was an error
     *   or the operation was cancelled.
     * 
     * @param intent The connected Intent; the Action is one of: 
     * - {@link Audio71863_PlaylistManager#ACTION_LOAD}
     * - {@link Audio71863_PlaylistManager#ACTION_EXPAND}
     * - {@link Audio71863_PlaylistManager#ACTION_SAVE}
     * - {@link Audio71863_PlaylistManager#ACTION_CANCEL}
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
    	// A restarted service can be handed a null intent, which is ignored.
    	if ( intent != null )
    	{
    		final String action = intent.getAction();

    		if ( ACTION_LOAD.equals( action ) )
    		{
    			this.setStatus( PlaylistStatus.LOADING );

    			final String _filename = intent
    					.getStringExtra( EXTRA_FILENAME );
    			// Used only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
    			// still fits in an int before widening to long.
    			final long _max_age_millisecs = intent.getLongExtra(
    					EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );

    			// A null filename leaves the filename out of the error broadcast, while an empty
    			// one is still included.
    			if ( _filename == null || "".equals( _filename ) )
    			{
    				this.setStatus( PlaylistStatus.ERROR_LOADING );
    				this.broadcastError( _filename, null );
    			}
    			else
    			{
    				final Playlist _playlist = this.loadPlaylist( _filename,
    						_max_age_millisecs );
    				// Checked after loading, because a cancel arrives through onStartCommand on
    				// another thread while loadPlaylist is running.
    				if ( this.cancelled
    						|| ( this.loader != null && this.loader.isCancelled() )
    						|| ( this.expander != null && this.expander
    								.isCancelled() ) )
    				{
    					this.setStatus( PlaylistStatus.CANCELLED_LOADING );
    					this.broadcastError( _filename, null );
    				}
    				else if ( _playlist != null )
    				{
    					if ( _playlist != null )
    					{
    						Intent broadcast = new Intent();
    						broadcast
    								.setAction( BROADCAST_PLAYLIST_LOADED );
    						broadcast
    								.addCategory( Intent.CATEGORY_DEFAULT );
    						// Replaced only on a successful load. The field is static, so it
    						// outlives this service instance.
    						currentPlaylist = _playlist;
    						broadcast.putExtra( EXTRA_FILENAME, _filename );
    						broadcast
    								.putExtra( EXTRA_PLAYLIST_ID, _playlist.id );
    						broadcastManager.sendBroadcast( broadcast );
    					}
    				}
    				else
    				{
    					// The status extra tells receivers why loading failed: STALE, NOT_FOUND,
    					// ERROR_LOADING, or LOADING if the loader stopped.
    					Intent broadcast = new Intent();
    					broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
    					broadcast
    							.addCategory( Intent.CATEGORY_DEFAULT );
    					broadcast.putExtra( EXTRA_STATUS, status.name() );
    					broadcast.putExtra( EXTRA_FILENAME, _filename );
    					broadcastManager.sendBroadcast( broadcast );
    				}
    			}
    		}
    		else if ( ACTION_EXPAND.equals( action ) )
    		{
    			this.setStatus( PlaylistStatus.EXPANDING );

    			final Playlist _playlist = currentPlaylist;

    			if ( _playlist == null )
    			{
    				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
    				this.broadcastError( null, null );
    			}
    			else
    			{
    				Playlist _result = null;
    				final String _playlist_id = _playlist.id;

    				// Each id must name a string-array resource. An absent extra gives 0.
    				final int _files_id = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
    				final int _titles_id = intent.getIntExtra( EXTRA_TITLES_RES_ID,
    						0 );
    				final int _descriptions_id = intent.getIntExtra(
    						EXTRA_DESCRIPTIONS_RES_ID, 0 );
    				final int _track_types_id = intent.getIntExtra(
    						EXTRA_TRACK_TYPES_RES_ID, 0 );
    				final String _filename = intent.getStringExtra( EXTRA_FILENAME );
    				// Saving is requested only when the filename is not empty. A null filename
    				// still reads the flag, and savePlaylist then reports ERROR_SAVING.
    				final boolean _save_playlist = !""
    						.equals( _filename ) ? intent.getBooleanExtra(
    						EXTRA_SAVE_AFTER_EXPANDING, false ) : false;

    				if ( this.cancelled )
    				{
    					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    					this.broadcastError( null, _playlist_id );
    					return;
    				}
    				else
    				{
    					Resources res = this.getResources();
    					if ( res != null )
    					{
    						this.expander = new Playlist.PlaylistExpander(
    								_playlist.id, _playlist.source );
    						if ( expander != null )
    						{
    							String[] _files = res
    									.getStringArray( _files_id );
    							String[] _titles = res
    									.getStringArray( _titles_id );
    							String[] _descriptions = res
    									.getStringArray( _descriptions_id );
    							String[] _track_types = res
    									.getStringArray( _track_types_id );

    							// Seeds the expander with the current playlist's lists before the
    							// resource arrays are applied.
    							this.expander.title = _playlist.title;
    							this.expander.source = _playlist.source;
    							this.expander.description = _playlist.description;
    							this.expander.version = _playlist.version;

    							_result = this.expander.addTracks( _files, _titles,
    									_descriptions, _track_types )
    									.build();
    						}
    					}
    				}

    				// Checked after apply(), since a cancel can arrive while expansion is running.
    				if ( this.expander != null && this.expander.isCancelled() )
    				{
    					this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    					this.broadcastError( null, _playlist_id );
    				}
    				else if ( _result != null )
    				{
    					this.setStatus( PlaylistStatus.EXPANDED );
    					AudioService.onPlaylistExpanded( _result );

    					if ( _result != null )
    					{
    						Intent broadcast = new Intent();
    						broadcast
    								.setAction( BROADCAST_PLAYLIST_EXPANDED );
    						broadcast
    								.addCategory( Intent.CATEGORY_DEFAULT );
    						// The expanded playlist becomes current before saving, so a later
    						// ACTION_SAVE writes the expanded version.
    						currentPlaylist = _result;
    						broadcast.putExtra( EXTRA_PLAYLIST_ID, _result.id );
    						broadcastManager.sendBroadcast( broadcast );
    					}

    					// Runs after the EXPANDED broadcast, so listeners receive EXPANDED first
    					// and then SAVED or ERROR.
    					if ( _save_playlist )
    					{
    						this.savePlaylist( _result, _filename );
    					}
    				}
    				else
    				{
    					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
    					this.broadcastError( null, _playlist_id );
    				}
    			}
    		}
    		else if ( ACTION_SAVE.equals( action ) )
    		{
    			this.setStatus( PlaylistStatus.SAVING );

    			// Saves whatever playlist is current. If none is loaded, the result is
    			// ERROR_SAVING.
    			final Playlist _playlist = currentPlaylist;
    			final String _filename = intent.getStringExtra( EXTRA_FILENAME );

    			this.savePlaylist( _playlist, _filename );
    		}
    		else if ( ACTION_CANCEL.equals( action ) )
    		{
    			// handled in onStartCommand
    		}
    	}

    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
    	// Cancel is handled here on the main thread, because onHandleIntent would only see it
    	// after the running request has finished.
    	if ( intent != null && Audio71863_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) )
    	{
    		this.cancelled = true;
    		if ( this.loader != null )
    		{
    			// A loader is cancelled by setting its state, while the expander has its own
    			// cancel().
    			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if ( this.expander != null )
    		{
    			this.expander.cancel();
    		}
    		// stopSelf() without a start id stops the service even when requests are still queued.
    		this.stopSelf();
    	}

    	return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader field holds the saving loader, so it is not cancelled while
        // status is SAVING.
        if ( this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Synchronously loads playlist from file.
     * 
     * @param filename_or_resid Name of file to load.
     * @param max_age_millisecs Maximum allowed age of file. Older files will not be loaded.
     * @return Playlist loaded
     */
	private Playlist loadPlaylist( String filename_or_resid, long max_age_millisecs )
    {
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();

		if ( this.loader != null )
		{
			try
			{
				// The time is taken before loading, so time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();

				loader.open( this, filename_or_resid );

				// A cancelled or stopped loader returns null and leaves the status at LOADING.
				if ( !this.loader.isCancelled() && !this.loader.hasFailed() )
				{
					long age = now - this.loader.timestamp;
	    			// A negative age means loaded_at is in the future and is treated as stale. For
	    			// example, with a max of 86,400,000 and a file 25 h old, age = 90,000,000,
	    			// which gives STALE and null.
	    			if ( max_age_millisecs > 0 && ( age < 0 || age > max_age_millisecs ) )
	    			{
	    				this.setStatus( PlaylistStatus.STALE );
	    			}
	    			else
	    			{
	    				result = this.loader.readPlaylist(this);
	    				this.setStatus( PlaylistStatus.FRESH );
	    				AudioService.onPlaylistLoaded( result );
	    			}
				}
			}
			catch ( FileNotFoundException e )
			{
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		// Null when the file is stale, missing, unreadable or cancelled.
		return result;
	}

	/**
	 * The name of the {@link android.content.SharedPreferences} file used to store
	 * the status of playlist operations.
	 */
	private static final String PREF_FILENAME = "com.elrebex.online13.Audio71863.PlaylistManager";

	/**
	 * Reads status of playlist operation from {@link android.content.SharedPreferences}.
	 * 
	 * @param context context used to open the preferences
	 * @return status of most recent playlist operation
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences( PREF_FILENAME , MODE_PRIVATE );
		if ( pref != null && pref.contains( "STATUS" ) )
		{
			// The stored value must be a PlaylistStatus name, because valueOf throws
			// IllegalArgumentException otherwise.
			_status = PlaylistStatus.valueOf( pref.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return _status;
	}

	public static String getActionPrefix()
	{
		return "com.elrebex.online13.Audio71863.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves playlist to file.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the file to save to.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus( PlaylistStatus.SAVING );

			// This replaces any earlier loader, so a later cancel or onDestroy acts on the saving
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);

			if ( this.loader != null )
			{
				try
				{
					this.loader.save(this, filename);
					this.setStatus( PlaylistStatus.SAVED );
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast( broadcast );
					// Returning here skips the ERROR_SAVING path below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException.
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
	}

	/**
	 * Updates {@link android.content.SharedPreferences} with status of
	 * a playlist operation.
	 * 
	 * @param new_status status to store
	 */
	private void setStatus( PlaylistStatus new_status )
	{
		// The field is set first because broadcastError reads status for its extra.
		status = new_status;

        SharedPreferences pref = getSharedPreferences( PREF_FILENAME , MODE_PRIVATE );
		if ( pref != null )
		{
			final SharedPreferences.Editor editor = pref.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", new_status.name() );
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status is always included, while the filename and id are added only when they are not
	 * null.
	 */
	private void broadcastError( String filename, String id )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( Audio71863_PlaylistManager.BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( Audio71863_PlaylistManager.EXTRA_STATUS, status.name() );
		if ( filename != null )
		{
			broadcast.putExtra( Audio71863_PlaylistManager.EXTRA_FILENAME, filename );
		}
		if ( id != null )
		{
			broadcast.putExtra( Audio71863_PlaylistManager.EXTRA_PLAYLIST_ID, id );
		}
		broadcastManager.sendBroadcast( broadcast );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return Audio71863_PlaylistManager.readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus _status = Audio71863_PlaylistManager.readStatus( context );
		return ( _status == PlaylistStatus.LOADING ) || ( _status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus _status = Audio71863_PlaylistManager.readStatus( context );
		return ( _status == PlaylistStatus.SAVING ) || ( _status == PlaylistStatus.EXPANDING );
	}
}
