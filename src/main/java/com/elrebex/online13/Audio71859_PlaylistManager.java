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
 * An IntentService which loads, expands and saves playlists on a background thread.
 * The current status is kept in the SharedPreferences and results are sent as local broadcasts.
 */

public class Audio71859_PlaylistManager extends IntentService {

  /**
   * Receivers must register for these exact action strings. Every broadcast adds CATEGORY_DEFAULT,
   * and the error broadcast also carries EXTRA_STATUS.
   */
  private final static String
  BROADCAST_ERROR = "com.elrebex.online13.Audio71859.PlaylistManager.broadcast.ERROR",
  BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71859.PlaylistManager.broadcast.PLAYLIST_LOADED",
  BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
  BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71859.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
  BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71859.PlaylistManager.broadcast.PLAYLIST_SAVED",
  // Shared preferences key for storing current status.
  STATUS_KEY = "STATUS";
  
  /**
   * These are public so callers can fill in the intents. EXTRA_MAX_AGE_MILLISECS is read as a
   * long, so put a long value there.
   */
  public static final String EXTRA_FILENAME = "com.elrebex.online13.PlaylistManager.extra.FILENAME",
  EXTRA_FILES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID",
  EXTRA_TITLES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID",
  EXTRA_DESCRIPTIONS_RES_ID = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
  EXTRA_TRACK_TYPES_RES_ID = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
  EXTRA_STATUS = "com.elrebex.online13.PlaylistManager.extra.STATUS",
  EXTRA_SAVE_AFTER_EXPANDING = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
  EXTRA_MAX_AGE_MILLISECS = "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS",
  EXTRA_PLAYLIST_ID = "com.elrebex.online13.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PACKAGE_PREFIX = "com.elrebex.online13.Audio71859.PlaylistManager.";

  // Name of the shared preferences file holding the status.
  private static final String PREFERENCES_NAME = "com.elrebex.online13.Audio71859.PlaylistManager";

  private final static String
  ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD",
  ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE",
  ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND",
  ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

  /**
   * These fields are volatile because onStartCommand() runs on the main thread, while
   * onHandleIntent() reads and writes them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  // Boolean flag used to indicate cancellation on request.
  private volatile boolean cancelled;

  // Keeps track of the current status of the loader/expander.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Loader object responsible for loading the playlist from a file and saving it.
  private volatile Playlist.PlaylistLoader loader;

  // Keep track of the most recent loaded or expanded playlist.
  private static Playlist currentPlaylist;

  // Local broadcast manager for broadcasting intents throughout the application.
  private LocalBroadcastManager broadcastManager;


  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio71859_PlaylistManager() {
    super("Audio71859_PlaylistManager");
  }

  /**
   * Builds an intent to load the playlist from the given file.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    // A maximum age of zero skips the age check, so this intent always parses the file. A load
    // intent without the extra defaults to 24 hours instead.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio71859_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // Set how old the file must be before it is reloaded. If zero then it is always loaded.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Loads the playlist from the specified filename.
   * Returns null if loading was cancelled or failed, or if the file is older than the maximum age.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    // On cancellation or failure without an exception, no status is set here, so it stays whatever
    // the caller set (LOADING).
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    PlaylistStatus newStatus;

    if (loader != null) {
      try {
        // The time is taken before loading. A file timestamp later than this gives a negative
        // elapsed time, which counts as stale.
        long currentTimeMillisecs = System.currentTimeMillis();

        // Load the playlist file.
        loader.open(this, fileName);

        // If loading was cancelled or failed then null is returned.
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }

        // Example: maxAge 86,400,000 (24h) and a timestamp 25h old give an elapsed time of
        // 90,000,000, which exceeds the maximum, so the result is STALE and null is returned.
        long elapsedTimeMillisecs = currentTimeMillisecs - loader.timestamp;
        // Check the maximum age to determine whether the playlist should be reloaded. If the
        // maximum age is not set (i.e. set to zero) then this check is skipped.
        if (maxAgeMillisecs > 0 && (elapsedTimeMillisecs < 0 || elapsedTimeMillisecs > maxAgeMillisecs)) {
          newStatus = PlaylistStatus.STALE;
          setStatus(newStatus);
          return null;
        }

        // Convert the loaded file into the "unexpanded" Playlist object.
        playlist = loader.readPlaylist(this);
        newStatus = PlaylistStatus.FRESH;
        setStatus(newStatus);
        // AudioService is told before onHandleIntent() sends BROADCAST_PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
        setStatus(newStatus);
      }
      catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(newStatus);
      }
    }
    return playlist;
  }

  /**
   * Read the status from the SharedPreferences.
   * Used by other components to determine whether to display the status as the background operation
   * proceeds.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returns UNKNOWN when nothing is stored. valueOf() throws IllegalArgumentException if the
    // stored name no longer matches a constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences =
      context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_KEY)) {
      String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  /**
   * Allow the currentPlaylist object to be set externally so the static
   * variable references can be used by other components.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // This replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
    Audio71859_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Save the playlist to the given file.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null or empty filename, or a null playlist, gives ERROR_SAVING. When fileName is null, the
    // error broadcast has no filename extra.
    if (playlist == null ||
        fileName == null ||
        "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else {
      // SAVING is set before writing, so onDestroy() leaves the loader alone while the save runs.
      setStatus(PlaylistStatus.SAVING);
      // Construct the loader which operates on this particular playlist.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, fileName);

          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Update the current status and save it in the SharedPreferences.
   * Used by other components to determine the progress of the background operation.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is updated first because broadcastError() reports this.status. commit() writes
    // synchronously, so readStatus() in other components sees the new value at once.
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /** Broadcast error status to notify local listeners. */
  private void broadcastError(String fileName, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so setStatus() must be called before this method.
    intent.putExtra(EXTRA_STATUS, status.name());
    // If filename is provided then include it in the extras bundle.
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as loading.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Obtains the local broadcast manager.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels any unfinished loading or expansion.
   */
  @Override
  public void onDestroy() {
    // The loader field is shared with savePlaylist(), so it is not cancelled while the status is
    // SAVING.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Handles the intents in the queue and processes them sequentially in a background thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // Intents are handled one at a time on the worker thread. ACTION_CANCEL takes effect in
    // onStartCommand(), before it is queued.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Save the loading status in the SharedPreferences.
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24h = 86,400,000 ms when the extra is absent. createLoadIntent() always
        // sets 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          // This method call will set the status to STALE if the playlist is
          // too old, or to NOT_FOUND if the file cannot be read; in both cases
          // null is returned. Otherwise it will set it to FRESH.
          Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // Cancellation is checked before the null result, so a cancelled load reports
          // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist == null) {
            Intent intent1 = new Intent();
            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent1.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
            // loader failed without throwing.
            intent1.putExtra(EXTRA_STATUS, status.name());
            intent1.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(intent1);
          }
          else if (playlist != null) {
            if (playlist != null) {
              // Broadcast that the playlist was loaded.
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_LOADED);
              intent2.addCategory(Intent.CATEGORY_DEFAULT);

              // Set the current playlist.
              currentPlaylist = playlist;

              // currentPlaylist is assigned before sending, so receivers calling
              // getCurrentPlaylist() get this playlist.
              intent2.putExtra(EXTRA_FILENAME, fileName);
              intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              // Broadcast using the local broadcast manager so it only gets received within this
              // application.
              broadcastManager.sendBroadcast(intent2);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // Save the expanding status in the SharedPreferences.
        setStatus(PlaylistStatus.EXPANDING);

        Resources resources;
        // Expansion works on currentPlaylist, so a successful load or setCurrentPlaylist() must
        // come first. Otherwise the error broadcast carries no filename or id.
        Playlist playlist, unexpandedPlaylist = currentPlaylist;
        String[] fileNames;
        String[] itemTitles;
        String[] itemDescriptions;
        String[] itemTrackTypes;
        String id;
        String fileName;
        boolean saveAfterExpansion;

        if (unexpandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The id is captured up front so every error broadcast below carries the unexpanded
        // playlist's id.
        id = unexpandedPlaylist.id;

        playlist = null;

        // Get the various data needed for expanding the playlist.
        int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        // Missing resource IDs default to 0, and getStringArray() throws
        // Resources.NotFoundException for an ID that doesn't exist.
        int itemTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int itemDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int itemTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null filename with the flag set still reaches
        // savePlaylist(), which reports ERROR_SAVING.
        saveAfterExpansion = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // If expansion is cancelled then return null for the playlist.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          playlist = null;
          return;
        }
        // Otherwise expand the playlist using the string array resources.
        else if (unexpandedPlaylist != null && (resources = getResources()) != null) {

          // Initialize the playlist expander object.
          expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

          if (expander != null) {
            // Get the string arrays using their resource IDs.
            fileNames = resources.getStringArray(fileNamesResId);
            itemTitles = resources.getStringArray(itemTitlesResId);
            itemDescriptions = resources.getStringArray(itemDescResId);
            itemTrackTypes = resources.getStringArray(itemTypeResId);

            // Set global playlist attributes.
            expander.title = unexpandedPlaylist.title;
            expander.source = unexpandedPlaylist.source;
            expander.description = unexpandedPlaylist.description;
            expander.version = unexpandedPlaylist.version;

            // Build the expanded playlist.
            playlist = expander.addTracks(fileNames, itemTitles, itemDescriptions, itemTrackTypes).build();
          }
        }

        // Cancellation is checked before the result, so a cancelled expansion reports
        // CANCELLED_EXPANDING whatever expand() returned.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        }
        else if (playlist != null) {
          // AudioService receives the expanded playlist, and currentPlaylist is replaced by it
          // below.
          setStatus(PlaylistStatus.EXPANDED);

          // Notify the audio service.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            // Send an intent indicating the playlist was successfully expanded.
            Intent intent2 = new Intent();
            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent2.addCategory(Intent.CATEGORY_DEFAULT);

            // Set the current playlist.
            currentPlaylist = playlist;
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcast using the local broadcast manager so it only gets received within this
            // application.
            broadcastManager.sendBroadcast(intent2);
          }

          // Save the playlist to the given file.
          if (saveAfterExpansion) {
            // The save runs synchronously after the EXPANDED broadcast, and the status moves on to
            // SAVING, then SAVED or ERROR_SAVING.
            savePlaylist(playlist, fileName);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Save the saving status in the SharedPreferences.
        setStatus(PlaylistStatus.SAVING);

        // Get the various data needed for saving the playlist.
        Playlist playlist = currentPlaylist;
        // This saves whatever was last loaded, expanded or set through setCurrentPlaylist().
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, fileName);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  /**
   * Handles cancellation requests immediately, then passes the intent along to the default implementation.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread, so the worker can be cancelled mid-operation. The CANCEL
    // intent is still queued and does nothing in onHandleIntent().
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Cancel the playlist load/expansion operations on request.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stop the service.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
