/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes every status change to a private
 * preferences file so other components can poll it through readStatus and the isLoading, isSaving
 * and isExpanding helpers. A load reads a playlist through Playlist.PlaylistLoader, rejects it
 * when older than the requested age, stores it as the shared current playlist and notifies
 * AudioService. An expand builds a new playlist from the current one plus four string-array
 * resources, replaces the current playlist and may then save it. A cancel intent is handled in
 * onStartCommand on the main thread, so it can flag the loader and expander while the worker is
 * still busy.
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
public class Audio71872_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.elrebex.online13.Audio71872.PlaylistManager.";
	
	/**
	 * Exposes the start-action prefix; all four start actions below begin with it.
	 */
	public static String getActionPrefix() { return ACTION_BASE; }
	
	private static final String ACTION_BROADCAST_BASE = "com.elrebex.online13.Audio71872.PlaylistManager.broadcast.";

    // Actions for intents used to start the service.
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    
    // Actions for intent filters used by interesting activities to receive broadcast intents.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    // Name of the preferences file that keeps the last status.
    private static final String PREFERENCES_NAME = "com.elrebex.online13.Audio71872.PlaylistManager";

    // Extras of the start intents and of the broadcasts.
    private static final String EXTRA_BASE = "com.elrebex.online13.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
    /**
     * Set in onCreate; every result and error broadcast goes through it, so they stay inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent built
     * without this extra gets a default of 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(Context context, String filenameOrResourceType) {
        Intent intent = new Intent(ACTION_LOAD,
        							  null,
        							  context,
        							  Audio71872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameOrResourceType);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * set its state to CANCELLED from the main thread. Load and save both reuse this one field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Shared with the main thread like playlistFile, and kept after an expand finishes, so later
	 * requests still see its cancelled state.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable. A cancelled or failed loader leaves the status unchanged, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filenameOrResourceType, long maxAgeMillis) {
		Playlist result = null;
		
		// Create playlist loader
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Load or parse the file
				long since = System.currentTimeMillis();
				playlistFile.open(this, filenameOrResourceType);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before since
					// gives an age above the limit, so the result is STALE. A negative age is also
					// STALE.
					long currentAgeMillis = since - playlistFile.timestamp;

					if (maxAgeMillis > 0L
							&& (currentAgeMillis < 0 // the playlist was saved in the future
									|| currentAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is parsed only after the age check passes, and AudioService
						// hears of it before onHandleIntent sends its broadcast.
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException clause, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Takes any ContextWrapper so callers outside the service can read the persisted status.
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	private static final String KEY_STATUS = "STATUS";
	
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance. Load and expand set it; expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * plus an error broadcast. Otherwise the shared loader field is replaced by one that wraps the
	 * playlist to write it.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		Playlist playlist = toSave;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then commit writes synchronously, so a readStatus call right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}
		
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand request can end in savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio71872_PlaylistManager() {
        super("Audio71872_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a running or pending load is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
        	playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // ACTION_CANCEL and unknown actions reach here but match no branch and do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so a null or empty filename
            	// ends in ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filenameOrResourceType = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filenameOrResourceType != null && !"".equals(filenameOrResourceType)) {
                	playlist = loadPlaylist(filenameOrResourceType, maxAgeMillis);
                	// Any of three cancellation signals wins over a loaded playlist and yields
                	// CANCELLED_LOADING. The cancelled flag and the expander persist across
                	// requests, so an earlier cancellation also makes this load report cancelled.
                	if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                	        && (expander == null || !expander.isCancelled())) {
                	    // The broadcast status can be STALE, NOT_FOUND, ERROR_LOADING, or still
                	    // LOADING when the loader failed.
                	    if (playlist == null) {
            				Intent failIntent = new Intent();
            				failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				failIntent.putExtra(EXTRA_STATUS, status.name());
            				failIntent.putExtra(EXTRA_FILENAME, filenameOrResourceType);
            				broadcastManager.sendBroadcast(failIntent);
                	    } else {
	            			Intent loadedIntent = null;
	            			if (playlist != null) {
	                			loadedIntent = new Intent();
	                			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                			// Stored before the broadcast so receivers can fetch it with
	                			// getCurrentPlaylist.
	                			setCurrentPlaylist(playlist);
	                			loadedIntent.putExtra(EXTRA_FILENAME, filenameOrResourceType);
	                			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                			broadcastManager.sendBroadcast(loadedIntent);
	            			}
                	    }
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filenameOrResourceType, null);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filenameOrResourceType, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = getCurrentPlaylist();
        		if (playlist != null) {
	                String playlistId = playlist.id;
	                // All four resource ids come from the intent and default to 0.
	                int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int resIdForDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int resIdForTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfterExpanding = false;
	                // A null filename passes this test, so the save flag is honoured and
	                // savePlaylist then rejects the null name. Example: null filename with the
	                // flag true gives EXPANDED, then ERROR_SAVING and an error broadcast.
	                if (!"".equals(filename))
	                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist result = null;
	                if (!cancelled) {
	                	Resources resources = null;
		                if (playlist != null && (resources = getResources()) != null) {
							// The new expander takes the id and name, then the four copied fields
							// keep the original's title, description, source and type on the
							// result.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(resIdForFiles);
								String[] titles = resources.getStringArray(resIdForTitles);
								String[] descriptions = resources.getStringArray(resIdForDescriptions);
								String[] trackTypes = resources.getStringArray(resIdForTrackTypes);
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.type = playlist.type;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
		                }
	                } else {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	// Cancellation seen before expanding ends the request here without
	                	// touching the current playlist.
	                	return;
	                }
	                // Cancellation during the build wins even when a result was produced.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                } else if (result != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told before the current playlist is replaced and before
	                	// receivers are notified.
	                	AudioService.onPlaylistExpanded(result);
	                	Intent expandedIntent = null;
	                	if (result != null) {
	                		expandedIntent = new Intent();
	                		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		setCurrentPlaylist(result);
	                		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                		broadcastManager.sendBroadcast(expandedIntent);
	                	}
	                	// Saving runs after the expanded broadcast, so status moves EXPANDED, then
	                	// SAVING, then SAVED or ERROR_SAVING.
	                	if (saveAfterExpanding)
	                	savePlaylist(result, filename);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
        		} else {
                	// No current playlist to expand, so the error broadcast carries only the
                	// status.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself when its inputs are valid.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Only ever set to true, so it stays set for the rest of this instance's life.
            	cancelled = true;
            	if (playlistFile != null)
            		playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	stopSelf();
            }
        }
		// The cancel intent is still queued through super, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
