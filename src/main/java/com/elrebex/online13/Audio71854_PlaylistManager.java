/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so the static readStatus helpers can query
 * progress from any component without binding. A playlist produced by a load or expand is kept in
 * the static loadedPlaylist, which a later EXPAND or SAVE intent consumes, so those actions need a
 * prior successful load or expand, or a call to setLoadedPlaylist. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the instance and stops the current loader or
 * expander.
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

public class Audio71854_PlaylistManager extends IntentService
{
  /**
   * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting any age,
   * unlike the one-day default onHandleIntent applies when the extra is absent.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio71854_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Opens the file through a fresh PlaylistLoader, kept in the field so onStartCommand and
   * onDestroy can cancel it, and reads it only when the file is recent enough. Returns null when
   * the file is stale, missing or unreadable, or when the loader was cancelled or failed; in the
   * last two cases no status is set here.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        long modifiedAt = System.currentTimeMillis();
        loader.open(this, filename);
        if(!loader.isCancelled() && !loader.hasFailed())
        {
          long ageMillisecs = modifiedAt - loader.timestamp;
          // A non-positive max age skips the check. Example: saved 3,600,000 ms ago with the
          // 86,400,000 ms default gives age 3,600,000, which passes; a timestamp later than now
          // gives a negative age and counts as STALE.
          if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
          {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is notified here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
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
   * Reads the persisted status rather than the instance field, so it works from any context even
   * when no service instance exists; it yields UNKNOWN until a status has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains(KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes the playlist through a new PlaylistLoader wrapping it; a null playlist, a null or empty
   * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent resultIntent = new Intent();
          resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
          resultIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(resultIntent);
          // Returning here skips the shared failure path below.
          return;
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so by the time a broadcast goes out the stored status already
   * matches it for readers of readStatus.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if(prefsEditor != null)
      {
        prefsEditor.putString(KEY_STATUS, status.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Carries the current status field, so callers set the specific error status before calling
   * this; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    final Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
      resultIntent.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null)
      resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(resultIntent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio71854_PlaylistManager()
  {
    super("Audio71854_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set up here because it needs a Context; it is ready before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left alone, since savePlaylist also runs through loader; only a
    // running or pending load is marked cancelled.
    if(status != PlaylistStatus.SAVING && loader != null)
    {
      if(loader.isRunning() || loader.isPending())
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if(expander != null)
    {
      if(expander.isPending() || expander.isRunning())
        expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
   * @param intent    The intent to handle
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the max age defaults to 86,400,000 ms, one day; createLoadIntent
        // passes 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if(filename != null && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading, so it takes priority even when a playlist was
          // read; the cancelled flag also catches a CANCEL that arrived before this intent was
          // handled.
          if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null)
          {
            if(playlist != null)
            {
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored statically so a later EXPAND or SAVE intent, or getLoadedPlaylist, can
              // reach it.
              Audio71854_PlaylistManager.loadedPlaylist = playlist;
              resultIntent.putExtra(EXTRA_FILENAME, filename);
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
          }
          else
          {
            // Covers stale, missing, unreadable and failed loads; the status extra tells receivers
            // which.
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist left by the last load or expand; without one it fails
        // at once with ERROR_EXPANDING.
        final Playlist compressedPlaylist = loadedPlaylist;
        if(compressedPlaylist != null)
        {
          Playlist playlist = null;
          final String playlistId = compressedPlaylist.id;
          // A missing resource extra gives id 0, which getStringArray rejects with
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty target filename disables the save even when requested; a null filename still
          // lets the request through, and savePlaylist then reports ERROR_SAVING.
          final boolean savePlaylist = "".equals(newPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A CANCEL handled earlier on this instance leaves the flag set, so expansion is skipped
          // entirely.
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylist.id);
            return;
          }
          else
          {
            Resources res = getResources();
            if(res != null)
            {
              expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
              if(expander != null)
              {
                String[] trackFiles = res.getStringArray(filesResId);
                String[] trackTitles = res.getStringArray(titlesResId);
                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(typesResId);
                expander.title = compressedPlaylist.title;
                expander.source = compressedPlaylist.source;
                expander.description = compressedPlaylist.description;
                expander.version = compressedPlaylist.version;
                // Metadata is copied from the compressed playlist first; the four arrays then go
                // side by side to addTracks.
                playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
              }
            }
          }
          // The expander may have been cancelled from onStartCommand while it was building.
          if(expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if(playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if(playlist != null)
            {
              Intent resultIntent = new Intent();
              resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the compressed one, so a later SAVE writes the
              // expanded form.
              Audio71854_PlaylistManager.loadedPlaylist = playlist;
              resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(resultIntent);
            }
            // Saving runs after the EXPANDED broadcast, so receivers see that result before any
            // save outcome.
            if(savePlaylist)
              savePlaylist(playlist, newPlaylistFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // SAVE writes whatever loadedPlaylist currently holds; savePlaylist sets SAVING again
        // itself.
        setStatus(PlaylistStatus.SAVING);
        final Playlist compactedPlaylist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(compactedPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
        ; // cancellation is handled in onStartCommand
     }
  }

  /**
   * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
   * running on the worker thread. The cancelled flag stays set for this instance, so intents still
   * queued behind it are treated as cancelled too.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if(loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // CANCEL is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Action and broadcast strings begin with ACTION_PREFIX, which getActionPrefix exposes;
   * NAMESPACE names the preferences file holding KEY_STATUS.
   */
  private static final String ACTION_PREFIX = "com.elrebex.online13.Audio71854.PlaylistManager.";
  private static final String NAMESPACE = "com.elrebex.online13.Audio71854.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  private static final String ACTION_LOAD = "com.elrebex.online13.Audio71854.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.elrebex.online13.Audio71854.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.elrebex.online13.Audio71854.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.elrebex.online13.Audio71854.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_ERROR = "com.elrebex.online13.Audio71854.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_SAVED";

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
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
   * change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared across service instances and outlives each one; setLoadedPlaylist lets
   * callers seed it before an EXPAND or SAVE.
   */
  private static Playlist loadedPlaylist;
}
