/*
 * Loads, expands and saves one app-wide playlist in the background, reporting each result through
 * local broadcasts. Requests arrive as intents handled one at a time on the service's worker
 * thread, while a CANCEL intent is also seen first in onStartCommand so it can set flags that the
 * running job checks. A finished load or expansion is stored in the static currentPlaylist, so
 * later EXPAND and SAVE requests work on it. Each stage is written to the status field and to
 * shared preferences, so static helpers can query progress from any context without a service
 * instance.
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

public class Audio71871_PlaylistManager extends IntentService {

  private static final String PACKAGE_PREFIX = "com.elrebex.online13.Audio71871.PlaylistManager.";
  private static final String PLAYLISTMANAGER_NAME = "com.elrebex.online13.Audio71871.PlaylistManager";
  private static final String PLAYLISTMANAGER_STORAGE_KEY_STATUS = "STATUS";

  private static final String PLAYLISTMANAGER_ACTION_LOAD = "com.elrebex.online13.Audio71871.PlaylistManager.action.LOAD";
  private static final String PLAYLISTMANAGER_ACTION_EXPAND = "com.elrebex.online13.Audio71871.PlaylistManager.action.EXPAND";
  private static final String PLAYLISTMANAGER_ACTION_SAVE = "com.elrebex.online13.Audio71871.PlaylistManager.action.SAVE";
  private static final String PLAYLISTMANAGER_ACTION_CANCEL = "com.elrebex.online13.Audio71871.PlaylistManager.action.CANCEL";

  private static final String PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_LOADED = "com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_SAVED = "com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLISTMANAGER_BROADCAST_ACTION_ERROR = "com.elrebex.online13.Audio71871.PlaylistManager.broadcast.ERROR";

  private static final String PLAYLISTMANAGER_EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
  private static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLISTMANAGER_EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS";
  private static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
  /**
   * Also stored in shared preferences by setStatus, and the value sent in STATUS extras of error
   * and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; it is never reset, so it lasts for the life of this service instance.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander expander;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Static, so it outlives a destroyed service instance and is shared by every instance and by the
   * static accessors below.
   */
  private static Playlist currentPlaylist;    

  public Audio71871_PlaylistManager() {
    super("Audio71871_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Audio71871_PlaylistManager.class);
    intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
    intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {

      String action = intent.getAction();
      if (PLAYLISTMANAGER_ACTION_LOAD.equals(action)) {
    	setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
        // The 24-hour default (86,400,000 ms) applies only when the extra is absent; intents from
        // createLoadIntent carry 0 instead.
        long maxAgeMillis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // 24 hours
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation may arrive through onStartCommand while loadPlaylist runs, so the flags are
        // checked again after it returns and before any result is published.
        if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || 
            (expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
            // sees the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // Reached when loadPlaylist returned null, for example with status STALE or NOT_FOUND,
          // which receivers read from the STATUS extra.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action)) {
    	setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion works from the last loaded or expanded playlist; with none stored, the request
        // ends in ERROR_EXPANDING with no id.
        Playlist savedPlaylist = currentPlaylist;
        if (savedPlaylist != null) {
          String playlistId = savedPlaylist.id;
          // All four array ids must be supplied, since 0 names no resource.
          int filesResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
          int titlesResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
          // The save is skipped for an empty file name; a null name still passes here and is
          // rejected later by savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, savedPlaylist.id);
            return;
          } else if (savedPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander copies the id, name and metadata of the stored playlist, so the
                // expanded playlist keeps its identity.
                expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResourceId);
                    String[] titles = res.getStringArray(titlesResourceId);
                    String[] descriptions = res.getStringArray(descriptionsResourceId);
                    String[] trackTypes = res.getStringArray(trackTypesResourceId);
                    expander.title = savedPlaylist.title;
                    expander.source = savedPlaylist.source;
                    expander.description = savedPlaylist.description;
                    expander.version = savedPlaylist.version;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          // onStartCommand can cancel the expander during addTracks, so a cancelled run publishes
          // nothing.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded instance. currentPlaylist is replaced with
            // the expanded one just below.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs only after the EXPANDED broadcast, so receivers get the expanded
            // playlist even if saving then fails.
            if (saveAfterExpanding) {
              savePlaylist(playlist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action)) {
	    setStatus(PlaylistStatus.SAVING);
	    // Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
	    // ERROR_SAVING.
	    Playlist savedPlaylist = currentPlaylist;
	    String fileName = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
	    savePlaylist(savedPlaylist, fileName);
      } else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action)) {
        // Request to cancel -- actual cancelation is done in onStartCommand
      }
    }
  }

  /**
   * Returns null on cancellation, loader failure, a stale timestamp or an I/O error, and sets the
   * matching status on the stale and I/O paths. Only a successful read sets FRESH and passes the
   * playlist to AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or
    // readPlaylist is running.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null) {
      return null;
    }
    try {
      // The time is taken before open, so the age also counts the time open took.
      long currentTimeMillis = System.currentTimeMillis();
      playlistLoader.open(this, fileName);
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        return null;
      }
      long loadedPlaylistAgeMillis = currentTimeMillis - playlistLoader.timestamp;
      // Example: with maxAgeMillis 500 and a timestamp 1,000 ms before now, the age is 1,000 and
      // the playlist is STALE. A timestamp in the future gives a negative age and is also treated
      // as STALE. A maxAgeMillis of 0 or less skips this check.
      if ((maxAgeMillis > 0) && ((loadedPlaylistAgeMillis < 0) || (loadedPlaylistAgeMillis > maxAgeMillis))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = playlistLoader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException fileNotFound) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException io) {
      io.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
 
  /**
   * Reports failure through an ERROR broadcast and success through PLAYLIST_SAVED, both carrying
   * the file name when one is given.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader from an earlier load, so a later cancel marks this save loader
      // instead.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
      } catch (IOException io) {
        io.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  static Playlist getCurrentPlaylist() {
	return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  public static String getActionPrefix() {
    return PACKAGE_PREFIX;
  }
  
  /**
   * Sets the in-memory field and the persisted copy, which the static getters read.
   */
  private void setStatus(PlaylistStatus status) {
	this.status = status;
	SharedPreferences sps = getSharedPreferences(PLAYLISTMANAGER_NAME, MODE_PRIVATE);
	if (sps != null) {
      SharedPreferences.Editor e = sps.edit();
      if (e != null) {
        e.putString(PLAYLISTMANAGER_STORAGE_KEY_STATUS, status.name());
        // commit writes synchronously, so a caller of getStatus on another thread sees the new
        // value once this returns.
        e.commit();
      }
    }
  }	  
    
  /**
   * Returns UNKNOWN until a status has been stored. A stored name must match a PlaylistStatus
   * constant, since valueOf rejects any other.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sps = context.getSharedPreferences(PLAYLISTMANAGER_NAME, MODE_PRIVATE);
	if (sps != null) {
	  if (sps.contains(PLAYLISTMANAGER_STORAGE_KEY_STATUS)) {
		status = PlaylistStatus.valueOf(sps.getString(PLAYLISTMANAGER_STORAGE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	  }
	}
	return status;
  }

  /**
   * EXPANDING counts as saving too, because an expansion may end with a save.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * STATUS is read from the current field, so setStatus must run before this call for receivers to
   * see the cause.
   */
  private void broadcastError(String fileName, String playlistId) {
	Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
    if (fileName != null) {
      broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onDestroy() {
    // A save that is under way is not cancelled when the service is destroyed, while a load in
    // progress is.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isRunning() || playlistLoader.isPending()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    // The expander is cancelled whatever the status, since expansion results are published only
    // after the isCancelled check.
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL reaches a running job at once
   * rather than waiting behind it in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && PLAYLISTMANAGER_ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
    	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the service to stop, so onDestroy runs its cleanup once the current job returns.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, then ignored by onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
