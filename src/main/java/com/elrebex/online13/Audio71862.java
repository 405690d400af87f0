/*
 * Shows a list of audio tracks above a control bar and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, cancels the sync task, unbinds and
 * unregisters in turn. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio71862_PlaylistManager. The manager's result
 * broadcasts replace the playlist field and merge it into the service's playlist. Service
 * broadcasts keep the seek bar, times, title and play/pause buttons in step, and a
 * PlaylistSyncTask reconciles cache records once the cache service connects. Context menu entries
 * set ringtones through a write-settings then storage permission chain, share text, show track
 * info dialogs, or control downloads and playback.
 */
package com.elrebex.online13;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as the adapter's track click and
 * context menu callback, so row taps and long-press menus come back into playTrack and
 * onContextItemSelected.
 */
public class Audio71862 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.OnTrackClickListener,
                                                           PlaylistAdapter.OnTrackMenuListener {

  private static boolean firstLaunch = true;

  /**
   * Starts at -1 so onCreate resolves it from AppNames only once; the resolved id supplies the app
   * name used as fallback share text.
   */
  int appNameResId = -1;

  /**
   * Receivers below are registered with this manager in onStart only while their field is null and
   * are unregistered and nulled in onStop, so a non-null field means the receiver is currently
   * registered.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Created anew each time the cache service connects and cancelled in onStop, so a running sync
   * never outlives the visible activity.
   */
  private PlaylistSyncTask syncTask;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Static, so one helper is shared by every instance of this activity; here it only answers
   * whether the parent screen is reachable.
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.elrebex.online13.R.string.Audio71862_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.elrebex.online13.R.array.activity_000_classes);
  }

  /**
   * Assigned in onCreate; many methods call recyclerView.getAdapter() without a null check, so
   * they rely on onCreate having run first.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Holds the last real swatch color from onToolbarSwatchReady, which is also painted onto the
   * control bar background.
   */
  private int toolbarColor;

  /**
   * onTint colors active controls and offTint inactive indicators; both are replaced by
   * applyThemeColors from onCreate and again whenever a toolbar swatch arrives.
   */
  private int onTint = -536870913;
  private int offTint = -536870913;

  /**
   * The refresh menu item, kept only while refreshNeeded; null when the menu is not built yet or
   * has no refresh item.
   */
  private MenuItem refreshItem;
  /**
   * Records a spin request made before the menu existed, so onCreateOptionsMenu can start the spin
   * once refreshItem is found; it is saved across recreation.
   */
  private boolean refreshSpinning;
  private boolean refreshNeeded;
  /**
   * True when the playlist is built by the playlist manager rather than directly from resources;
   * it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;

  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected;
   * all start true and no shown code changes them.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;

  private boolean shareVisible = true;

  /**
   * The list shown by the adapter; it may be swapped for the service's own instance when both
   * describe the same list, so current index and state are shared.
   */
  private Playlist playlist;
  /**
   * Set when playbackConnection connects and cleared only in onDestroy; every use checks it for
   * null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * serviceBound is true once connected; serviceBinding is true from the bind call onward, so
   * onStart does not bind twice while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private PlaylistSyncTask cacheTask;

  private PlayerType streamMode = PlayerType.STREAM;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * The visibility the blinker applies on its next tick; each tick flips it, making the current
   * time flash while paused.
   */
  private boolean timeVisible = false;

  /**
   * Mirrors the last text passed to setTrackTitleText and is saved in instance state; comparing it
   * with the no_track string tells whether a real title is on screen.
   */
  private String statusText;

  /**
   * Compared by isNewBadHtml against a stream URL, and saved and restored under the key
   * "LastBad7Html"; volatile makes a write from one thread visible to readers on another.
   */
  volatile String lastBadHtml;

  /**
   * Always yields "audio_event"; callers compute it alongside the screen title before sending the
   * analytics event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it, such
   * as the track info display, run on the UI thread.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;

  /**
   * Forces the time view visible after stopping, because the blinker may have left it invisible
   * mid-flash; nothing happens when either the blinker or the view is missing.
   */
  private void stopTimeBlink() {

    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Each time the blinker runs this, the current time view takes the pending visibility and the
   * flag flips, so two runs give one full off-and-on flash.
   */
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Handles playback service broadcasts; each action returns after its branch, so at most one
   * branch runs per broadcast.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored while the service holds some other playlist, so events from another
      // screen's playback never change these controls.
      if (!isPlayingThisPlaylist()) return;

      if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
        intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum constant name and is converted back with valueOf before the
        // switch picks the UI update.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // A new track is loading: show its title, show the pause button, and reset the cursor
          // and time to zero before the first position update arrives.
          case Preparing:
            if (audioService != null) setTrackTitleText(audioService.getTrackTitle());
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();

            break;

          // Pausing swaps back to the play button and starts the time blink; Playing, Preparing
          // and Stopped all stop it again.
          case Paused:
            updatePlayPauseButtons(false);
            if (timeBlinker != null) timeBlinker.start();
            break;

          case Stopped:
            // seekBar is nulled in onStop, so it is looked up again here before being reset.
            if (seekBar == null) seekBar = ((SeekBar) findViewById(com.elrebex.online13.R.id.seekbar));
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();

            // Clears a real track title but keeps the no_track message; for example a status of
            // "Song A" becomes empty while the no_track text stays.
            if (statusText != null && !statusText.equals(getString(com.elrebex.online13.R.string.no_track))) setTrackTitleText("");

            break;

          default:
            // Nothing to do
        }

        // Send state changed to the adapter so visible tracks can all be properly updated
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the visible rows so each can show whether it is the playing
        // track.
        if (adapter != null) adapter.notifyDataSetChanged();

        return;
      }

      // Position updates move the cursor and the current time text together, but only once a seek
      // bar has been found.
      if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }

      if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
        // An empty or missing title shows the no_track message; a real title is blanked instead
        // when the service is stopped and something other than no_track is already displayed.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(com.elrebex.online13.R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(com.elrebex.online13.R.string.no_track))) {
            trackTitle = "";
          }
        }

        setTrackTitleText(trackTitle);

        return;
      }

      // Track changes need no work here, because the following STATE_CHANGED broadcast refreshes
      // title and controls.
      if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      // Errors reuse the title line, so statusText holds the error message until the next title
      // update.
      if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
        if (errorMessage != null) setTrackTitleText(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Reconciles each playlist entry's cache record with the files on disk and with what the service
   * is playing; doInBackground runs on a worker thread, and onPostExecute on the UI thread redraws
   * the list only when a record changed and the task was not cancelled. The activity field must be
   * set before execute.
   */
  final class PlaylistSyncTask extends AsyncTask {

    Audio71862 activity;

    @Override
    protected void onCancelled() {}

    @Override
    protected void onPostExecute(Object result) {
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected Object doInBackground(Object[] arguments) {
      boolean changed = false;

      // With no playlist or no cache service there is nothing to reconcile, so the task reports no
      // change.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return new Boolean(changed);
      }

      // allowCache decides whether a record may keep claiming a downloaded file; allowDownload
      // decides whether queued items may start downloading now.
      boolean allowCache = NetworkState.isStorageAvailable();
      boolean allowDownload = NetworkState.isCachingAllowed();

      if (activity.audioService != null) {

        // When the service plays another list, an empty item is compared instead of the service's
        // current item.
        boolean isPlayingThisList = activity.playlist.isSameList(activity.audioService.getPlaylist());
        AudioItem currentAudioItem = (isPlayingThisList) ? activity.audioService.getCurrentItem() : AudioItem.empty();

        int trackCount = activity.playlist.size();

        // isCancelled is checked each pass so cancel(true) from onStop stops the loop between
        // items.
        for (int index = 0; index < trackCount && !isCancelled(); index++) {
          AudioItem item = activity.playlist.get(index);
          if (item == null) continue;
          String fileUri = item.url;
          boolean isCurrentItem = item.isSameTrack(currentAudioItem);

          if (activity.audioCacheService.isInCache(fileUri)) {

            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

            // A record flagged downloaded whose file is missing, or whose storage is unavailable,
            // loses the flag; for example a deleted file "a.mp3" flips downloaded to false and
            // marks the list changed.
            if (cacheItem.downloaded) {
              boolean okToCache = allowCache && activity.hasCachedFile(cacheItem.fileName);

              if (!okToCache) {
                activity.audioCacheService.setDownloaded(fileUri, false);
                changed = true;
              }
            }
            else {
              // The opposite case: state says DOWNLOADED but the flag is off, so the flag is
              // restored if the file exists, else the state drops back to NONE; either way the
              // list changed.
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean okToCache = allowCache && activity.hasCachedFile(cacheItem.fileName);

                if (okToCache) activity.audioCacheService.setDownloaded(fileUri, true);
                else activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                changed = true;
              }
            }

            // Invoke download for queued item
            CacheItem.CacheState cacheItemState = cacheItem.state;
            // Queued items start downloading only when downloads are allowed and the item is
            // cacheable and not a live stream.
            if (allowDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
              if (item.isCacheable() && !item.trackType.isLiveStream()) {
                activity.audioCacheService.downloadFile(item.url);
              }
            }
            // Update state as appropriate if we are not playing here anymore
            else if (cacheItemState == CacheItem.CacheState.PLAYING
                || cacheItemState == CacheItem.CacheState.STREAMING
                ) {
              // A record still marked playing or streaming is set to STOPPED once it is no longer
              // the current item of the service's list.
              if (!isPlayingThisList || !isCurrentItem) {
                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
          }
          // Only perform state update if item and service match
          if (isPlayingThisList && isCurrentItem) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
              else activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
            }
            else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
            }
            else continue;
            changed = true;
          }
        } // end for index
      } // end if audio service not null
      else {
        // Without the audio service nothing is known to be playing, but cached files are still checked
        int trackCount = activity.playlist.size();
        // Without a service nothing can be marked as playing, so only the downloaded flag is
        // reconciled against the files.
        for (int index = 0; index < trackCount && !isCancelled(); index++) {
          AudioItem item = activity.playlist.get(index);
          if (item == null) continue;
          String fileUri = item.url;

          if (activity.audioCacheService.isInCache(fileUri)) {
            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);

            if (cacheItem.downloaded) {
              boolean okToCache = allowCache && activity.hasCachedFile(cacheItem.fileName);
              if (!okToCache) {
                activity.audioCacheService.setDownloaded(fileUri, false);
                changed = true;
              }
            }
            else {
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean okToCache = allowCache && activity.hasCachedFile(cacheItem.fileName);
                if (okToCache) activity.audioCacheService.setDownloaded(fileUri, true);
                else {
                  activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }

      return new Boolean(changed);
    }
  }

  /**
   * Returns false for a null or empty name or an unbound cache service; otherwise it checks that
   * the file exists at the path the service builds from the name.
   */
  private boolean hasCachedFile(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  private View trackInfoView;
  /**
   * The scroll offset and texts below feed the track info dialog and are saved and restored with
   * instance state, so the dialog's contents survive recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched; a non-null value restored in onCreate makes it load the
   * playlist with a maximum age of zero.
   */
  AudioItem pendingItem;

  TrackInfoTask trackInfoTask;

  /**
   * True while the info dialog is up; its OK button and cancel clear it, and onSaveInstanceState
   * only records the dialog's scroll offset while it is set.
   */
  boolean showingTrackInfo;

  /**
   * Dialog ids handed to showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Returns false for null and for a value equal to lastBadHtml; for example with lastBadHtml "x",
   * "y" gives true and "x" gives false.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Names the shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; list position and
   * track index live in the activity-private preferences instead.
   */
  private static final String LISTEN_PREFERENCES = "com.elrebex.online13.AudioActivity";

  /**
   * PLAYLIST_PATH is the expander key for this screen's playlist; PLAYLIST_FILENAME names the file
   * the playlist manager loads, saves and expands into.
   */
  private static final String PLAYLIST_PATH = "Audio71862/playlist_497626_529499_71862";
  private static final String PLAYLIST_FILENAME = "Audio71862_playlist.json";

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws, and
   * callers only pass those three.
   */
  private String getSoundTypeName(int soundType) {
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(com.elrebex.online13.R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(com.elrebex.online13.R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(com.elrebex.online13.R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + soundType);
  }

  /**
   * Checks run in a fixed order, each ending with a long toast: storage mounted, a playlist
   * present, a valid index, not a live stream, and a phone radio for ringtones. Only when all pass
   * does SetRingtoneService receive the item, folder and type.
   */
  private void setAsSound(int index, int soundType) {
    // Check availability
    String externalStorageState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      Toast.makeText(this, getString(com.elrebex.online13.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // hasIndex guards the lookup, so an out-of-range index shows an error toast instead of
    // reaching get.
    AudioItem item = playlist.hasIndex(index) ? playlist.get(index) : null;
    if (item == null) {
      Toast.makeText(this, com.elrebex.online13.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.trackType.isLiveStream()) {
      Toast.makeText(this, getString(com.elrebex.online13.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs a phone radio; notification and alarm sounds are still allowed
    // on devices without one.
    if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, com.elrebex.online13.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * On connection the service reference is taken from the binder's serviceRef and the controls are
   * synced at once, since the service may already be playing when the screen opens.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Service may be playing when activity first launches
      updateControls();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (timeBlinker != null) timeBlinker.start();
      }

      if (playlist != null && audioService != null) {
        Playlist apl = audioService.getPlaylist();
        // A service with no playlist, or an empty one, is given this screen's playlist without
        // starting playback.
        if (apl == null || apl.size() == 0) {
          // Service has no playlist, so provide it with ours.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPlayOnLoad(false);
        }
        else if (playlist.isSameList(apl)) {
          // Adopt the service's playlist and show it.
          playlist = apl;
          audioService.startIndex = 0;
          audioService.setPlayOnLoad(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(apl);
        }

        // The && binds before ||, so a requested track plays when the service is stopped, or when
        // it is paused on another list; for example, paused on this list means no restart. The
        // request is cleared either way, so it fires at most once.
        if (autoPlayTrack >= 0) {
          boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Icons are synced after the handoff, because the modes come from preferences and do not
      // depend on which list won.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * On connection the service selects the shared cache file and merges this screen's file into it,
   * and only then starts a fresh sync task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // Initialize service
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio71862_cache.dat");

      syncTask = new PlaylistSyncTask();
      syncTask.activity = Audio71862.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;

      cacheTask = null;
    }
  };

  /**
   * A negative index, such as -1 for a row no longer in the adapter, is ignored; a valid tap plays
   * the track and sends a play event.
   */
  @Override
  public void onItemClick(int index) {
    if (index < 0) return;
    playTrack(index);

    // Track event
    String eventName = getEventName();
    String screenName = getActivityTitleForAnalytics();
    Analytics.sendEvent("Audio", "Play", "Audio71862");
  }

  /**
   * Each menu item's id is the track index and its group id picks the action, which is how
   * onContextItemSelected knows both what to do and to which track.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.hasIndex(index)) {
      AudioItem item = playlist.get(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_INFO, index, 0, com.elrebex.online13.R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(com.elrebex.online13.R.string.audio_context_menu_title);
      }
      // Add ringtone item if appropriate
      if (ringtoneAllowed && hasPhoneRadio()) {
        menu.add(MENU_GROUP_RINGTONE, index, 0, com.elrebex.online13.R.string.audio_context_menu_ringtone);
      }
      // Add notification sound too
      if (notificationAllowed) {
        menu.add(MENU_GROUP_NOTIFICATION, index, 0, com.elrebex.online13.R.string.audio_context_menu_notification_sound);
      }
      // Add alarm sound too
      if (alarmAllowed) {
        menu.add(MENU_GROUP_ALARM, index, 0, com.elrebex.online13.R.string.audio_context_menu_alarm_sound);
      }
      // Add share item if appropriate
      if (shareAllowed) {
        menu.add(MENU_GROUP_SHARE, index, 0, com.elrebex.online13.R.string.audio_context_menu_share);
      }
    }
  }

  /** Builds the "listening to" share text for an item. */
  private String getShareText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) details = details + ", " + album;
            if (hasYear) details = details + ", " + year;
          }
          else if (!hasAlbum) {
            if (hasYear) details = details + year;
          }
          else {
            details = details + album;
            if (hasYear) details = details + ", " + year;
          }
          title = details + ")";
        }
        text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else {
        String uri = item.url;
        if (uri != null && uri.length() > 0) text = item.url;
      }
    }
    return getString(com.elrebex.online13.R.string.listening_to, text);
  }

  /**
   * Reads REPEAT_MODE with OFF as default; the playlist, service and OFF fallbacks apply only when
   * there are no preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      String defaultString = Playlist.RepeatMode.OFF.name();
      String repeatModeString = preferences.getString("REPEAT_MODE", defaultString);
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else if (audioService != null) repeatMode = audioService.getRepeatMode();
      else repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * OFF shows the plain repeat icon in offTint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
   * the plain one, both finishing with onTint at the end. A missing indicator view makes this a
   * no-op.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

    ImageView indicator = (ImageView) findViewById(com.elrebex.online13.R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    int color;

    switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
        color = offTint;
        break;

      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_one_black_24dp));
        color = onTint;
        break;

      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = onTint;
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);
        return;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Same lookup as getRepeatMode, using key PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (preferences != null) {
      String defaultString = Playlist.ShuffleMode.SEQUENTIAL.name();
      String shuffleModeString = preferences.getString("PLAYLIST_MODE", defaultString);
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
    }
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else if (audioService != null) shuffleMode = audioService.getShuffleMode();
      else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * SEQUENTIAL resets the drawable and uses offTint, while SHUFFLE keeps the current drawable and
   * only changes the tint to onTint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton) findViewById(com.elrebex.online13.R.id.indicator_shuffle);
    if (indicator == null) return;

    int color;

    switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_shuffle_black_24dp));
        color = offTint;
        break;

      case SHUFFLE:
        color = onTint;
        break;

      default:
        indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);
        return;
    }
    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Keep a ringtone, notification or alarm request alive across the permission dialogs and the
   * system settings screen; -1 in either means nothing is pending.
   */
  private int pendingRequestWhat = -1;
  private int pendingTrackIndex = -1;

  /**
   * These codes also serve as permission request codes, so onRequestPermissionsResult maps a
   * result straight back to a sound type.
   */
  private static final int RINGTONE_WHAT = 1;
  private static final int NOTIFICATION_WHAT = 2;
  private static final int ALARM_WHAT = 3;

  /**
   * Kept apart from the codes 1 to 3 so onActivityResult can tell the settings screen's return
   * from anything else.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * The new mode goes to our list and to the service's list. The service's list is shuffled only
   * when it does not contain every item of ours, so when both refer to the same items the shuffle
   * applied to ours just above is not repeated. The mode is then committed synchronously and an
   * optional toast shows.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist alp = (audioService != null) ? audioService.getPlaylist() : null;
    if (alp != null) {
      alp.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !alp.containsAll(playlist)) alp.shuffle();
      }
    }

    updateShuffleIcon(shuffleMode);

    // Save user preference
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) showToast(status);
  }

  /**
   * Sets the mode on service and playlist, updates the icon, commits REPEAT_MODE, and toasts only
   * when a status text is given, so menu selections stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);

    if (playlist != null) playlist.repeatMode = repeatMode;

    updateRepeatIcon(repeatMode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (status != null && status.length() > 0) showToast(status);
  }

  /**
   * Both buttons share okListener, which tells them apart by the which argument; back or touching
   * outside goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * First stage of the permission chain: the positive button opens the system screen for modifying
   * settings for this package, and its return arrives in onActivityResult with
   * WRITE_SETTINGS_REQUEST_CODE. Declining or cancelling clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestWhat, final int index) {
    pendingRequestWhat = requestWhat;
    pendingTrackIndex = index;

    String message = getString(com.elrebex.online13.R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.elrebex.online13"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestWhat = -1;
            pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestWhat = -1;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, listener, cancelListener);
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime check for this, so writing settings counts as allowed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Second stage: storage permission. Already granted means the sound is set at once and the
   * request cleared; otherwise a rationale dialog or a direct request follows, with the request
   * code carrying the sound type to onRequestPermissionsResult.
   */
  private void setAudioWithPermission(int requestWhat, int index) {
    pendingRequestWhat = requestWhat;
    pendingTrackIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(com.elrebex.online13.R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch(which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestWhat is used here rather than the parameter, because the listener
                // runs later and reads the field set above.
                ActivityCompat.requestPermissions(Audio71862.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestWhat);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestWhat = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestWhat = -1;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestWhat);
      }
    }
    else {
      // An unknown requestWhat matches no case and only clears the pending request.
      switch (requestWhat) {
        case RINGTONE_WHAT:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_WHAT:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_WHAT:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestWhat = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the settings screen continues to the storage stage only if writing is now
    // allowed and a request is still pending; otherwise the request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestWhat != -1 && pendingTrackIndex != -1) setAudioWithPermission(pendingRequestWhat, pendingTrackIndex);
      }
      else {
        pendingRequestWhat = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code names the sound type; on a grant the pending index is used, and the pending
   * request is cleared after every result, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_WHAT:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_WHAT:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_WHAT:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestWhat = -1;
    pendingTrackIndex = -1;
  }

  private boolean hasPhoneRadio() {
    TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as none.
    return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private Toast toast = null;

  /**
   * One Toast is reused and its text replaced, so quick repeated taps update the message instead
   * of queuing toasts; empty messages are skipped.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) return;
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Group ids for context menu actions; populateContextMenu adds the info, ringtone, notification,
   * alarm and share groups, and onContextItemSelected also handles the others.
   */
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_NEXT = 15;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_CACHE_PLAY = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_CANCEL = 13;
  private static final int MENU_GROUP_INFO = 6;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET_POSITION = 18;
  private static final int MENU_GROUP_DELETE_CACHE = 19;

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item id carries the track index set in populateContextMenu; -1 is left to the base
    // class. Cases that break fall through to return true at the end.
    int index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {

      case MENU_GROUP_INFO:
        // The item is remembered and the progress dialog shown; the lookup itself starts in
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
        if (playlist != null) {
          AudioItem ai = playlist.get(index);
          if (ai != null) {
            pendingItem = ai;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case MENU_GROUP_RINGTONE:
        if (!ringtoneAllowed) break;

        /*
        WRITE_SETTINGS is a protected permission. If an app declares that it needs this permission, the user
        must explicitly grant the permission to the app through a settings management screen.

        Before an app attempts to ask a user to modify system settings, it should first check to see whether
        the user can actually modify system settings: canWrite().

        If not, user can be sent to ACTION_MANAGE_WRITE_SETTINGS.
         */

        // Verify WRITE_EXTERNAL_STORAGE permission
        if (canWriteSettings()) setAudioWithPermission(RINGTONE_WHAT, index);
        else requestWriteSettingsPermission(RINGTONE_WHAT, index);
        break;

      case MENU_GROUP_NOTIFICATION:
        if (!notificationAllowed) break;
        if (canWriteSettings()) setAudioWithPermission(NOTIFICATION_WHAT, index);
        else requestWriteSettingsPermission(NOTIFICATION_WHAT, index);
        break;

      case MENU_GROUP_ALARM:
        if (!alarmAllowed) break;
        if (canWriteSettings()) setAudioWithPermission(ALARM_WHAT, index);
        else requestWriteSettingsPermission(ALARM_WHAT, index);
        break;

      case MENU_GROUP_SHARE:
        if (!shareAllowed) break;

        // intent stays null when the playlist or item is missing, so the error toasts show and no
        // share sheet opens.
        Intent intent = null;
        if (playlist != null) {
          AudioItem item2 = playlist.get(index);

          if (item2 != null) {
            String link = getShareText(item2);
            // Falls back to the listening_to text with the app's name when the share text is
            // empty.
            if (link.length() == 0) link = getString(com.elrebex.online13.R.string.listening_to, AppNames.getName(this, appNameResId));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
          }
          else {
            Toast.makeText(this, com.elrebex.online13.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
        break;

      case MENU_GROUP_PLAY:
      case MENU_GROUP_NEXT:
        playTrack(index);

        // Track event
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71862");
        return true;

      case MENU_GROUP_RESET_POSITION:
        // If this list is playing and the index is playable, the service seeks to zero and the
        // stored progress for that URL is cleared; otherwise only the stored progress is cleared.
        // The list redraws only when something was reset.
        if (audioService != null && playlist != null) {
          boolean reset = false;
          if (playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayableAt(index)) {
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            audioService.seekTo(0);

            if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUrl(index), 0);
            reset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUrl(index), 0);
            reset = true;
          }

          if (reset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case MENU_GROUP_CACHE_PLAY:
        if (playlist != null) {
          AudioItem item2 = playlist.get(index);
          if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
            // A PendingIntent for an AudioService PLAY of this track is handed to the download, so
            // playback starts when the file arrives. It carries the playlist id, manager prefix,
            // optional title and a nested PendingIntent that loads the playlist file. Each
            // PendingIntent gets its own request code from IdGenerator, so they are not merged
            // with earlier ones.
            int autoPlayRequest = IdGenerator.next();

            // Intent that plays the track once it has been downloaded
            Playlist activePlaylist = playlist;
            String title = item2.title;

            Intent autoPlay = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
            autoPlay.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
            autoPlay.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            if (activePlaylist != null) autoPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", activePlaylist.id);
            autoPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71862_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) autoPlay.putExtra("com.elrebex.online13.extra.TITLE", title);

            Intent loadIntent = Audio71862_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            autoPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequest, autoPlay, 0);

            if (autoPlayIntent == null) {
              Toast.makeText(this, com.elrebex.online13.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service takes the request directly; otherwise the same download is
            // asked for by starting the service with an intent.
            if (audioCacheService != null) audioCacheService.download(item2.url, false, true, autoPlayIntent);
            else {
              Intent audioIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              audioIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
              audioIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
              audioIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(audioIntent);
            }

            // Track event
            String playEventName = getEventName();
            String playScreenName = getActivityTitleForAnalytics();
            Analytics.sendEvent("Audio", "Play", "Audio71862");
          }
        }
        return true;

      case MENU_GROUP_CACHE_DOWNLOAD:
        if (playlist != null) {
          AudioItem item4 = playlist.get(index);
          if (item4 != null && item4.isCacheable() && !item4.trackType.isLiveStream()) {
            // Plain download without autoplay, again falling back to a start intent when the cache
            // service is not bound.
            if (audioCacheService != null) audioCacheService.downloadFile(item4.url);
            else {
              Intent audioIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              audioIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item4.url);
              audioIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
              startService(audioIntent);
            }
          }
        }
        return true;

      case MENU_GROUP_CACHE_CANCEL:
        // Cancelling needs the bound service; without it or a playlist the case breaks and still
        // reports handled.
        if (audioCacheService == null || playlist == null) break;
        AudioItem item3 = playlist.get(index);
        if (item3 == null) break;
        audioCacheService.cancelDownload(item3.url);
        return true;

      case MENU_GROUP_DELETE_CACHE:
        // Remove through the cache service when it is bound, else ask it by intent
        if (playlist != null) {
          AudioItem item5 = playlist.get(index);
          if (item5 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item5.url);
            }
            else {
              Intent audioIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              audioIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item5.url);
              startService(audioIntent);
            }
          }
        }
        return true;

      case MENU_GROUP_PAUSE:
        // Pause and stop only reach the service when it is playing this list and the index is
        // playable, so a long-press here cannot pause another screen's playback.
        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayableAt(index)) {
          audioService.startIndex = 0;
          audioService.setPlayOnLoad(false);

          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        return true;

      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayableAt(index)) {
          audioService.startIndex = 0;
          audioService.setPlayOnLoad(false);

          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of the
   * service connection or refreshTrackList first has both playlist and service consumes it.
   */
  int autoPlayTrack = -1;
  boolean autoPlayPending;

  @Override
  protected void setContentView() {
    setContentView(com.elrebex.online13.R.layout.audio_main);
  }

  /**
   * Order matters: the control stub is inflated before the buttons are looked up, and the recycler
   * is configured before restored state or playlist loading can call refreshTrackList.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio71862_activity_title);

    // Initialize user interface
    ViewStub stub = (ViewStub) findViewById(com.elrebex.online13.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.elrebex.online13.R.layout.music_controls);
      // NO_ID leaves the inflated layout with its own root id, which onToolbarSwatchReady later
      // finds as music_controls.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(com.elrebex.online13.R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.elrebex.online13.R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton previousButton = (ImageButton) findViewById(com.elrebex.online13.R.id.prev);
    if (previousButton != null) previousButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(com.elrebex.online13.R.id.next);
    if (nextButton != null) nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(com.elrebex.online13.R.id.indicator_shuffle);
    if (shuffleButton != null) shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(com.elrebex.online13.R.id.indicator_repeat);
    if (repeatButton != null) repeatButton.setOnClickListener(this);

    // Configure recycler
    recyclerView = (RecyclerView) findViewById(com.elrebex.online13.R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) appNameResId = AppNames.getAppNameId(this);

    // Restore active state
    boolean invokeInfoTask = false;
    if (savedInstanceState != null) {
      invokeInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = invokeInfoTask;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup in progress at save time counts like an open info dialog when choosing the
      // playlist's maximum age below.
      if (pendingItem != null) invokeInfoTask = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitleText(statusText);

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Play requested track
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is already loading, its broadcast will deliver the playlist; only a fresh
    // start recomputes whether the list is expandable, and the refresh spin resumes if expansion
    // is running.
    if (Audio71862_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, com.elrebex.online13.R.array.Audio71862_track_types,
            com.elrebex.online13.R.array.Audio71862_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio71862_PlaylistManager.isExpanding(this)) startRefreshSpin();
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, com.elrebex.online13.R.array.Audio71862_track_types,
          com.elrebex.online13.R.array.Audio71862_track_files);
      if (playlistExpandable) {

        refreshNeeded = true;

        // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; with an info dialog open or being fetched
        // the age is 0.
        long maxAgeMillis = (!showingTrackInfo && !invokeInfoTask) ? 1000L * 60 * 60 * 24 : 0L;

        loadPlaylist(maxAgeMillis);
      }
      else {
        // Non-expandable lists are built right away from the four resource arrays with the saved
        // modes, and the class name as the playlist id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander = expander.withResources(this, com.elrebex.online13.R.array.Audio71862_track_files,
            com.elrebex.online13.R.array.Audio71862_track_titles,
            com.elrebex.online13.R.array.Audio71862_track_descriptions,
            com.elrebex.online13.R.array.Audio71862_track_types);
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();

        refreshTrackList();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load advertisement
    LinearLayout adLayout = (LinearLayout) findViewById(com.elrebex.online13.R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    // Update last rotation to current value
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) lastRotation = display.getRotation();

    // NO_COLOR makes applyThemeColors take its tints from the toolbar theme until a swatch
    // arrives.
    applyThemeColors(NO_COLOR);
  }

  /**
   * Creates the adapter on first use, and later only swaps in the current playlist, then scrolls
   * to the saved first row. A pending auto-play is handled only when both playlist and service
   * exist, under the same stopped-or-paused-elsewhere rule as the service connection.
   */
  private void refreshTrackList() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71862));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int savedListIndex = preferences.getInt(LIST_INDEX, 0);
      if (layoutManager != null) layoutManager.scrollToPosition(savedListIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
        boolean okAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisList;
        if (okAutoPlay) playTrack(autoPlayTrack);

        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isPlayingThisList = playlist.isSameList(audioService.getPlaylist());
        boolean okAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisList;
        if (okAutoPlay) playTrack(0);
      } else {
        // With nothing to auto-play this returns early, leaving autoPlayPending unchanged.
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * Moves our list's current index first so the adapter shows the selection even without a
   * service; playback needs both a row item and a service, then the service gets our list and a
   * PLAY intent with the index.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setPlayOnLoad(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Dropping the cached title view makes the next setTrackTitleText look it up again.
      trackTitleView = null;

      // When not yet bound, the same intent binds the service and the connection callback syncs
      // the controls, so updateControls is skipped here.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Sentinel meaning no color was supplied, both for applyThemeColors and for swatch colors.
   */
  private static final int NO_COLOR = -1;

  /**
   * onTint becomes the given color, or the theme's primary text color for NO_COLOR; offTint starts
   * equal to onTint and is replaced by the theme's secondary text color when a toolbar theme
   * exists. Shuffle and repeat indicators get offTint until their update methods pick the tint for
   * the current mode.
   */
  private void applyThemeColors(int color) {

    if (color == NO_COLOR) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
        this.onTint = color;
      }
    }
    else this.onTint = color;

    this.offTint = onTint;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      offTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), onTint);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) iv.setColorFilter(onTint, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) iv.setColorFilter(onTint, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) tv.setTextColor(onTint);

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) tv.setTextColor(onTint);

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) iv.setColorFilter(onTint, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) iv.setColorFilter(onTint, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) iv.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) iv.setColorFilter(offTint, PorterDuff.Mode.SRC_IN);

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) tv.setTextColor(onTint);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A real swatch color repaints the control bar background, and the text color re-tints every
   * control.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != NO_COLOR) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout) findViewById(com.elrebex.online13.R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saving here captures scroll position, playback state and track index whenever the screen
   * leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistPosition();

    retainingInstance = false;
  }

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Keys mirror those read in onCreate; the info dialog's scroll offset is re-read from its scroll
   * view only while the dialog is shown, otherwise the last stored value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists re-sync after a restart: an EXPANDED status triggers a new expansion,
    // a SAVED status a load of a file up to one day old.
    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio71862_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMilliseconds = 1000L * 60 * 60 * 24;
        loadPlaylist(maxAgeMilliseconds);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read on every start, so a player type change made elsewhere takes effect when returning.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Bind to playback service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent serviceIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service binds on each start when not bound; its connection starts the sync task.
    if (!cacheBound) {
      bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Initialize broadcast receivers
    if (audioReceiver == null) {
      // Register to receive audio service messages
      IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {

      IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // Synchronize UI
    updateControls();
  } // end onStart

  /** Hands a freshly loaded playlist to the playback service, keeping its current track where possible. */
  private void mergeWithServicePlaylist(Playlist newPlaylist) {
    // Requires both a service and a new list. When the service's list differs from ours but is the
    // same list as the new one, its current track carries over: the service's index is kept if it
    // still points at the service's current item, otherwise the item is found in the new list by
    // identity and then by URL, and the result is applied only if it is a valid index.
    if (audioService == null || newPlaylist == null) return;

    Playlist alp = audioService.getPlaylist();
    if (alp != null) {
      Playlist.checkState();

      if (!alp.matches(playlist)) {

        if (!alp.isSameList(newPlaylist)) return;

        int currentIndex = alp.getCurrentIndex();
        if (currentIndex == -1 || !AudioItem.isSameTrack(alp.get(currentIndex), audioService.getCurrentItem())) {
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            currentIndex = newPlaylist.indexOf(item);
            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUrl(item.url);
          }
          else currentIndex = -1;
        }
        if (newPlaylist.hasIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
      }

      // The service's playback state is copied before the service takes the new list.
      newPlaylist.playbackState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.startIndex = 0;
  }

  /**
   * LOADED and EXPANDED both replace the playlist with the manager's current one, reapply the
   * saved modes, merge it into the service, and refresh list and icons; LOADED also saves and
   * resyncs the controls. NOT_LOADED falls back to expansion, and an expansion error stops the
   * refresh spin.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service's list with the old
        // playlist.
        boolean updatePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist apl = Audio71862_PlaylistManager.getCurrentPlaylist();
        if (apl != null) {
          playlist = apl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Merge
          mergeWithServicePlaylist(playlist);

          refreshTrackList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          savePlaylist();

          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateControls();

          // Restores the paused-time blink, which updateControls stopped.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) timeBlinker.start();
          }
        }
      }
      else if ("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean updatePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist apl = Audio71862_PlaylistManager.getCurrentPlaylist();
        if (apl != null) {
          playlist = apl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Merge
          mergeWithServicePlaylist(playlist);

          refreshTrackList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshSpin();
      }
      else if ("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}

      else if ("com.elrebex.online13.Audio71862.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus value = PlaylistStatus.valueOf(status);

          switch (value) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpin();
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * The manager is first given an empty expander playlist with key, modes and id, then told which
   * resource arrays to expand, into which file, and to save afterwards. The refresh spin runs
   * until EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.elrebex.online13.Audio71862.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71862_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.key = PLAYLIST_PATH;
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio71862_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", com.elrebex.online13.R.array.Audio71862_track_files);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", com.elrebex.online13.R.array.Audio71862_track_titles);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elrebex.online13.R.array.Audio71862_track_descriptions);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elrebex.online13.R.array.Audio71862_track_types);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpin();
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
   * expand instead.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.elrebex.online13.Audio71862.PlaylistManager.action.LOAD", null, this, Audio71862_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.elrebex.online13.Audio71862.PlaylistManager.action.SAVE", null, this, Audio71862_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is given our playlist before the save intent starts, since the intent carries
    // only the file name.
    Audio71862_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Stop updates here
  @Override
  protected void onStop() {
    super.onStop();

    // Save playlist
    if (playlistExpandable && !Audio71862_PlaylistManager.isSaving(this)) savePlaylist();

    // Stop synchronize
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Handle service disconnection
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Handle receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped; the setters and updateControls find them again on demand.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpin();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info lookup and forgets its item before the activity goes.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(com.elrebex.online13.R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  /**
   * With the menu item present the spin starts now and the pending flag clears; without it the
   * flag keeps the request for onCreateOptionsMenu.
   */
  private void startRefreshSpin() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    }
    else refreshSpinning = true;
  }

  private void stopRefreshSpin() {
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    refreshSpinning = false;
  }

  /**
   * True when the service holds the same list as this screen, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
  }

  /** Synchronizes the seek bar, times, title and buttons with the playback service. */
  private void updateControls() {

    // Sync seek bar
    seekBar = (SeekBar) findViewById(com.elrebex.online13.R.id.seekbar);
    if (seekBar != null) {
      // With no service, or one on another list, the controls reset to an idle no_track state and
      // the rows redraw.
      if (audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(com.elrebex.online13.R.string.no_track));
        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        return;
      }

      seekBar.setEnabled(true);

      // The title is replaced only when no title view is cached or the status is empty or the
      // no_track message, so an error message from the service is not overwritten by every sync.
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        // Sync title
        if (trackTitleView == null || statusText == null || statusText.equals(getString(com.elrebex.online13.R.string.no_track)))
        setTrackTitleText(audioService.getTrackTitle());

        // Sync cursor
        int seekPosition = audioService.getPosition();
        // -1 means no position is known, shown as 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        // Sync total
        int totalDuration = audioService.getDuration();
        setTotalTimeText((totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00");

        // Start cursor update timer if required
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }
      else seekBar.setProgress(0);

      // Handle changes
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser) {
          // Only user drags seek, so programmatic setProgress calls from broadcasts and the
          // updater never seek the service.
          if (fromUser && audioService != null) {
            // Handle service
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }

            // Display time
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar aSeekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar aSeekBar) {}
      });

      // Update play/pause buttons
      updatePlayPauseButtons(audioService.isPlaying());
    } // end seek bar sync
  } // end controls sync

  /**
   * Re-posts itself every 1000 ms while the service is playing and stops once playback ends, the
   * service is gone or the seek bar was cleared.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * statusText is updated even when the view cannot be found, so the title restores correctly
   * later.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.elrebex.online13.R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.elrebex.online13.R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(com.elrebex.online13.R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * Pause shows only while playing this list; in every other case play shows, so exactly one of
   * the two buttons is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean playing) {

    boolean canPause = false;

    if (playing && isPlayingThisPlaylist()) canPause = true;

    if (playButton == null) playButton = (ImageButton) findViewById(com.elrebex.online13.R.id.play);
    if (playButton != null) {
      if (canPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.elrebex.online13.R.id.pause);
    if (pauseButton != null) {
      if (canPause) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private void savePlaylistPosition() {
    // Save position preference
    if (layoutManager == null) return;
    // The first fully visible row is stored; -1, when no row is fully visible, is saved as 0.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) index = 0;
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt(LIST_INDEX, index);
        if (playlist != null) {
          // Playback state name and current index are stored only when a playlist exists.
          editor.putString(PLAYER_STATE, playlist.playbackState.name());
          editor.putInt(TRACK_INDEX, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(LISTEN_PREFERENCES, MODE_PRIVATE);
  }

  /** Handles button bar click. */
  @Override
  public void onClick(View view) {
    if (view == null) return;

    final int viewId = view.getId();

    if (viewId == com.elrebex.online13.R.id.play) {

      // Play hands our list to the service and plays its current index, or 0 without a list,
      // sending a play event.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        // Track event
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71862");
      }
      return;
    }

    if (viewId == com.elrebex.online13.R.id.pause) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      return;
    }

    if (viewId == com.elrebex.online13.R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      return;
    }

    if (viewId == com.elrebex.online13.R.id.prev) {

      // While this list is playing, the service moves to the previous track; otherwise only our
      // list's pointer moves and the rows redraw.
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

      return;
    }

    if (viewId == com.elrebex.online13.R.id.next) {

      // Same split as previous: the service advances when playing this list, otherwise our list
      // advances manually.
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

      return;
    }

    if (viewId == com.elrebex.online13.R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.elrebex.online13.R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.elrebex.online13.R.string.audio_shuffle_is_off));
      }
      return;
    }

    if (viewId == com.elrebex.online13.R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.elrebex.online13.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.elrebex.online13.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.elrebex.online13.R.string.repeat_is_off));
          break;
      }
      return;
    }
  } // end onClick

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.elrebex.online13.R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the toolbar when visible and removed otherwise.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(com.elrebex.online13.R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for lists that can be refreshed; a spin requested earlier
    // starts now that the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) startRefreshSpin();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Checks the submenu entries that match the stored modes; a repeat mode other than ONE_TRACK or
   * ALL_TRACKS leaves the off entry checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(shuffleId);
        if (item != null) item.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = repeatMenu.findItem(repeatId);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /** Handles menu item selections. */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        // Repeat entries need a playlist to count as handled; the shuffle entries below leave
        // handled false, so the base class also sees them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.share:
        String listeningTo = "";

        // With a track in the service, its title forms the listening text unless it is the
        // no_track message, and a stream's URL is appended; otherwise the playlist's current item
        // is used, and the app name is the last fallback.
        if (audioService != null && audioService.hasTrack()) {

          String tt = audioService.getTrackTitle();
          if (tt != null && tt.length() > 0 && !tt.equals(getString(com.elrebex.online13.R.string.no_track))) {

            listeningTo = getString(com.elrebex.online13.R.string.listening_to, tt);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isStream()) {
            if (listeningTo.length() > 0) listeningTo += " ";
            listeningTo += item2.url;
          }
        }

        else if (playlist != null && playlist.getCurrentIndex() != -1) listeningTo = getShareText(playlist.getCurrent());

        if (listeningTo.length() == 0) listeningTo = getString(com.elrebex.online13.R.string.listening_to, AppNames.getName(this, appNameResId));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent);

        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expansion replaces the list.
        savePlaylistPosition();
        expandPlaylist();

        String eventName = getEventName();

        String screenName = getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Refresh", "Audio71862");
        Analytics.trackTrackerEvent("Audio", "Refresh", null);

        handled = true;
        break;

      case R.id.goto_current_track:
        // Scrolls only when this list is playing and has a current index, putting that row at the
        // top.
        if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
          layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
        }
        else {
          Toast.makeText(this, com.elrebex.online13.R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent2);
        }
        handled = true;
        break;
    }

    return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
  }

  /**
   * Keys in the activity-private preferences written by savePlaylistPosition; refreshTrackList
   * reads LIST_INDEX back.
   */
  private static final String PLAYER_STATE = "playerState";
  private static final String LIST_INDEX = "listIndex";
  private static final String TRACK_INDEX = "currentTrack";

  /**
   * The Activity keeps each dialog built here for its id until removeDialog, which is why the info
   * dialog is removed before showing a new track.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {

      case DIALOG_TRACK_INFO:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
          // its scroll offset.
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          return new android.support.v7.app.AlertDialog.Builder(this)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
                }
              })
              .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
              .create();
        }

      case DIALOG_GETTING_TRACK_INFO:
        {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(com.elrebex.online13.R.string.getting_track_info));
          dialog.setIndeterminate(true);
          // Cancelling the progress dialog stops the lookup, forgets the item and removes the
          // dialog so the next request builds a new one.
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
          return dialog;
        }

    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog, so fields are refilled and lookups start here rather than in
   * onCreateDialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each optional row, with heading, divider and text, is shown only when its text is
        // non-empty.
        if (showingTrackInfo && trackInfoView != null) {

          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.elrebex.online13.R.string.track_has_no_title));

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) { tv.setVisibility(View.GONE); }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) { tv.setVisibility(View.GONE); }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) { tv.setVisibility(View.GONE); }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) { tv.setVisibility(View.GONE); }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the restored offset can take
                // effect.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }

            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) { tv.setVisibility(View.GONE); }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingItem;
        if (item != null) {

          // Live streams fetch server metadata only when isNewBadHtml holds for the URL; otherwise
          // the dialog shows at once with empty metadata.
          if (item.trackType.isLiveStream()) {

            if (isNewBadHtml(item.url)) {
              pendingItem = item;

              // Create task
              MetadataTask shoutcastTask = new MetadataTask(new Audio71862_StreamInfoListener(this, item));
              trackInfoTask = shoutcastTask;

              // Invoke task
              shoutcastTask.execute(new String[] { item.url });
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
            break;
          }

          pendingItem = item;

          TrackInfoCallback listener = new Audio71862_TrackInfoListener(this, item);

          // Local items are read from the app's assets, other URLs by a stream info task, both
          // reporting to the same listener.
          if (item.isLocal()) {

            // Create task
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;

            try {
              String playlistFolder = playlist != null ? playlist.folder : null;
              // A non-empty folder is prefixed; for example folder "music" and URL "a.mp3" open
              // "music/a.mp3".
              String assetFilename = (playlistFolder != null && !"".equals(playlistFolder))
                  ? playlistFolder + "/" + item.url
                  : item.url;

              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
            }
            catch (IOException ioe) {
              ioe.printStackTrace();

              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio71862_TrackInfoFallback(this, item));
              }
            }
            break;
          }

          StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
          trackInfoTask = streamInfoTask;

          streamInfoTask.execute(new String[] { item.url });
        }
        else {
          // With no pending item the failure handler is posted and an error event is recorded.
          if (handler != null) handler.post(new Audio71862_TrackInfoFailure(this));

          // Track status
          Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

        break;
    }
  }

  /** Fills the track info fields from an item and, for streams, its server metadata. */
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcast;
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String line = System.getProperty("line.separator");
      trackInfoTitle = (metadata.getTitle().length() > 0) ? item.title + line + line + metadata.getTitle() : item.title;
      shoutcast = getString(metadata.online != 0
          ? com.elrebex.online13.R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + line + getString(com.elrebex.online13.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
          + line + getString(com.elrebex.online13.R.string.metadata_peak_listeners, metadata.peakListeners)
          + line + getString(com.elrebex.online13.R.string.metadata_max_listeners, metadata.maxListeners)
          + line + getString(com.elrebex.online13.R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * Ends the lookup: a state save after this no longer records one in progress.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    pendingItem = null;
  }

  /**
   * New track info shows from the top of the dialog.
   */
  void refreshTrackInfoViews() {
    // Resets the saved scroll offset of the info dialog.
    trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
   */
  void dismissTrackInfoPopup() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * The lookup is cleared at once, while the dialog work is posted to the handler so it runs on
   * the UI thread even when called from a worker's callback.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog shows, and showingTrackInfo is
          // set first so onPrepareDialog fills the fields.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          fillTrackInfo(item, metadata);

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          // Track action
          String parsedValidity = isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackTrackerEvent("Audio", "Show Track Info", parsedValidity);
        }
      });
    }
  }

  @Override
  protected void onUserLeaveHint() {}
}
