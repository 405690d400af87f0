/*
 * Runs a single audio-playlist screen that lists tracks, drives playback through a bound
 * AudioService and keeps per-track download state in sync through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or requested from the
 * Audio71856_PlaylistManager service (load, expand, save), whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Those results are then merged into the player with
 * syncPlaylistWithService. onStart binds both services and registers the receivers, and onStop
 * reverses each step, so playlist and player state meet only while the screen is started. Shuffle
 * and repeat modes live in shared preferences and are reapplied to every new playlist. Setting a
 * ringtone passes through a chain of permission dialogs whose pending request is held in two
 * fields.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Besides being the activity, it is the click listener for the transport buttons and the row-tap
 * and row-menu listener handed to PlaylistAdapter. Menu choices and taps therefore all come back
 * into the methods below.
 */
public class Audio71856 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance. isParentReachable asks it whether a parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  /**
   * Holds the muted swatch colour last applied to the controls background. It stays at its default
   * until onToolbarSwatchReady gets a value other than -1.
   */
  private int toolbarColor;
  /**
   * Holds the last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
   * no_track string to decide whether a newer service title may replace it.
   */
  private String statusText;
  /**
   * Set when the player connection completes and cleared only in onDestroy. onServiceDisconnected
   * leaves it as it was, so each use first checks it for null rather than relying on playerBound.
   */
  private AudioService audioService;
  private Audio71856.AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private Audio71856.SetRingtoneReceiver setRingtoneReceiver;
  private Audio71856.PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the running cache reconciliation task. onStop cancels it, and a new one starts each time
   * the cache service connects.
   */
  private Audio71856.CacheUpdateTask cacheUpdateTask;
  /**
   * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's text. It is restored after layout in onPrepareDialog and
   * reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * This field and the five below hold the info-dialog contents. They go into the saved state so a
   * recreated screen can redisplay the same dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched. It is saved as "GettingTrackInfo", and a non-null value
   * after recreation makes onCreate load the playlist with a maximum age of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info lookup. Cancelling dialog 3 or destroying the screen cancels it.
   */
  TrackInfoTask currentTask;
  /**
   * URL that isNewTrackInfoHtml compares against. It is volatile so a write from another thread is
   * seen here, and it goes into the saved state under "LastBad7Html".
   */
  volatile String lastBadTrackInfoHtml;
  /**
   * True when the track list comes from Audio71856_PlaylistManager rather than straight from
   * resources. It gates the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both the playlist and the player are ready. Whichever
   * of the service connection or refreshAdapter gets there first consumes it.
   */
  private boolean playFirstOnLoad;
  private boolean retainedInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action. It is null until the options menu is built, and also null when
   * refreshActionNeeded is false.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner should run but could not start yet because the menu item did
   * not exist. onCreateOptionsMenu acts on it later.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh action stays in the options menu. It is true only for expandable
   * playlists.
   */
  private boolean refreshActionNeeded;
  /**
   * True while the info dialog (id 2) is meant to be on screen. It is cleared by that dialog's OK
   * button and by cancelling it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheUpdateTask boundCacheTask;
  /**
   * The view fields from here to pauseButton are looked up lazily. onStop and playTrack set some
   * of them back to null so the next use finds them again in the current layout.
   */
  private SeekBar seekBar;
  private TextView loadingIndicator;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Starts at -1. onCreate fills it from AppNames.getAppNameId, and the share fallbacks pass it to
   * AppNames.getName.
   */
  int defaultAccentColor = -1;
  /**
   * Together with permissionTrackIndex, this carries one pending ringtone request across the
   * permission dialog, the system prompt and the settings screen. The value -1 means nothing is
   * pending.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private PlayerType playerType;
  /**
   * A single Toast reused by showToast, so rapid toggling replaces the text instead of queuing
   * several messages.
   */
  private Toast toast = null;
  /**
   * Tint for active controls. applyToolbarTheme replaces the constructor default with a theme or
   * swatch colour.
   */
  private int accentColor;
  /**
   * Tint for inactive shuffle and repeat indicators. applyToolbarTheme derives it from the theme,
   * falling back to accentColor.
   */
  private int secondaryColor;
  private boolean playerBound;
  /**
   * Set as soon as a bind has been asked for, so onStart and playTrack do not issue a second
   * bindService before the first connection arrives. onStop clears it.
   */
  private boolean playerBindRequested;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareInMenu;
  /**
   * Visibility that the next blink tick will apply to the time label. It flips on every tick.
   */
  private boolean blinkVisible;
  /**
   * A Handler created with the activity, so posted runnables run on that thread. The info-dialog
   * code posts its UI work through it.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra. The value -1 means there
   * is no request, and it is reset to -1 once the track has been started.
   */
  private int autoPlayTrack;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private Blinker blinkHelper;
  private Runnable progressUpdater;

  /**
   * Sets the feature flags and builds the service connections and runnables. Each of these
   * captures this instance, which is why they are created per activity.
   */
  public Audio71856() {
    this.playerType = PlayerType.STREAM;
    this.accentColor = -536870913;
    this.secondaryColor = -536870913;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.shareInMenu = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder only carries a reference to the service. If that reference has been cleared,
        // audioService becomes null and the later null checks skip the service work.
        audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        playerBound = true;
        updatePlayerUi();
        // Re-entering the screen while our playlist is paused restarts the blinking time label,
        // matching what the Paused broadcast would do.
        if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }

        // Reconciles the two playlists. If the service holds a non-empty list that matches ours,
        // its instance is adopted so both sides share one current index. If the service holds
        // nothing, ours is handed to it. A non-matching service list is left alone.
        if(playlist != null && audioService != null) {
          Playlist list = audioService.getPlaylist();
          if(list != null && list.size() != 0) {
            if(playlist.matches(list)) {
              playlist = list;
              audioService.startIndex = 0;
              audioService.setPlayOnLoad(false);
              PlaylistAdapter items = (PlaylistAdapter)recyclerView.getAdapter();
              if(items != null) {
                items.setPlaylist(list);
              }
            }
          } else {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
          }

          // An explicit track from the launch intent takes priority over playFirstOnLoad. Both
          // flags are cleared so refreshAdapter does not start playback a second time.
          if(autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnLoad = false;
          } else if(playFirstOnLoad) {
            playTrack(0);
            playFirstOnLoad = false;
          }
        }

        // The indicators are redrawn from preferences rather than from the service, because
        // preferences are what setShuffleMode and setRepeatMode persist.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared. The next onStart therefore binds again, while audioService
        // keeps its last value.
        playerBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
        cacheServiceBound = true;
        // Selects the shared cache file first, then calls mergeAndDelete with this screen's own
        // cache file name. Both happen before the reconciliation task reads any cache entry.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio71856_cache.dat");
        // The task's activity field must be set before execute, because doInBackground
        // dereferences it straight away.
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = Audio71856.this;
        cacheUpdateTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
        cacheServiceBound = false;
        boundCacheTask = null;
      }
    };
    // Each tick shows or hides the current-time label and then flips blinkVisible, so repeated
    // ticks make the label blink. Until setCurrentTimeText has looked up the label,
    // loadingIndicator is null and ticks do nothing.
    this.blinkHelper = new Blinker(new Runnable() {
      @Override
      public final void run() {
        if(loadingIndicator != null) {
          if(blinkVisible) {
            loadingIndicator.setVisibility(View.VISIBLE);
          } else {
            loadingIndicator.setVisibility(View.INVISIBLE);
          }

          blinkVisible = !blinkVisible;
        }
      }
    });
    // Refreshes the seek bar and current-time label, then reposts itself after 1000 ms while the
    // service reports playing. The loop therefore ends by itself at the first tick after playback
    // stops. updatePlayerUi starts it.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if(audioService != null) {
          if(seekBar != null) {
            int tp = audioService.getPosition();
            // A position of -1 means no position is known. setProgress(-1) is clamped by
            // ProgressBar to its minimum, and the label shows "0:00".
            if(tp != -1) {
              seekBar.setProgress(tp);
              setCurrentTimeText(TimeFormatter.format(tp));
            } else {
              seekBar.setProgress(tp);
              setCurrentTimeText("0:00");
            }

            if(audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }

          }
        }
      }
    };
  }

  /**
   * A pri of -1 means "use the toolbar theme's primary text colour". If that theme attribute is
   * missing, accentColor keeps its previous value. Any other pri is used directly as the accent.
   * Active controls get the accent and the shuffle and repeat indicators get the secondary colour.
   */
  private void applyToolbarTheme(int pri) {
    int themeId;
    if(pri == -1) {
      themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
        pri = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
        this.accentColor = pri;
      }
    } else {
      this.accentColor = pri;
    }

    // secondaryColor defaults to the accent, so it still has a sensible value when the toolbar
    // theme cannot be resolved.
    this.secondaryColor = this.accentColor;
    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), this.accentColor);
    }

    ImageView play = (ImageView)this.findViewById(R.id.play);
    if(play != null) {
      play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    pri = this.accentColor;
    ImageView pause = (ImageView)this.findViewById(R.id.pause);
    if(pause != null) {
      pause.setColorFilter(pri, PorterDuff.Mode.SRC_IN);
    }

    pri = this.accentColor;
    TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(pri);
    }

    pri = this.accentColor;
    TextView currentTime = (TextView)this.findViewById(R.id.time_current);
    if(currentTime != null) {
      currentTime.setTextColor(pri);
    }

    pri = this.accentColor;
    ImageView prev = (ImageView)this.findViewById(R.id.prev);
    if(prev != null) {
      prev.setColorFilter(pri, PorterDuff.Mode.SRC_IN);
    }

    pri = this.accentColor;
    ImageView next = (ImageView)this.findViewById(R.id.next);
    if(next != null) {
      next.setColorFilter(pri, PorterDuff.Mode.SRC_IN);
    }

    // The shuffle and repeat tints set here are later overwritten by updateShuffleIndicator and
    // updateRepeatIndicator according to the current mode.
    pri = this.secondaryColor;
    ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(shuffle != null) {
      shuffle.setColorFilter(pri, PorterDuff.Mode.SRC_IN);
    }

    pri = this.secondaryColor;
    ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeat != null) {
      repeat.setColorFilter(pri, PorterDuff.Mode.SRC_IN);
    }

    pri = this.accentColor;
    TextView totalTime = (TextView)this.findViewById(R.id.time_total);
    if(totalTime != null) {
      totalTime.setTextColor(pri);
    }

  }

  /**
   * Builds the shared "listening to" line. With title "Song", artist "A" and year "1999" the inner
   * text is "Song (A, 1999)". A stream item then gets " " plus its URL appended. With no title the
   * URL alone is used, and with a null item listeningText stays "" but is still passed to the
   * format.
   */
  private String buildListeningToText(AudioItem item) {
    String listeningText = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Bracketed details appear only when at least one of artist, album or year is non-empty.
        // The separators are built so that no leading ", " appears.
        if(hasArtist || hasAlbum || hasYear) {
          listeningText = title + " (";
          if(hasArtist) {
            listeningText = listeningText + artist;
            if(hasAlbum) {
              listeningText = listeningText + ", " + album;
            }

            if(hasYear) {
              listeningText = listeningText + ", " + year;
            }
          } else if(hasAlbum) {
            listeningText = listeningText + album;
            if(hasYear) {
              listeningText = listeningText + ", " + year;
            }
          } else if(hasYear) {
            listeningText = listeningText + year;
          }

          listeningText = listeningText + ")";
        } else {
          listeningText = title;
        }

        if(item.isStream()) {
          if(listeningText.length() > 0) {
            listeningText = listeningText + " ";
          }

          listeningText = listeningText + item.url;
        }
      } else {
        String url = item.url;
        if(url != null && url.length() > 0) {
          listeningText = item.url;
        }
      }
    }

    return this.getString(R.string.listening_to, new Object[]{listeningText});
  }

  /**
   * Moves the local cursor, gives the service our playlist, and sends a play command carrying the
   * index. Sending it through startService keeps the service running past unbinding. recyclerView
   * must already be set (it is set in onCreate). When the adapter has no item there or the service
   * is missing, only the cursor moves.
   */
  private void playTrack(int index) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter items = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = items != null?(AudioItem)items.getItem(index):null;
    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setPlayOnLoad(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
      intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view forces setTrackTitle to look it up again, picking up the
      // view in the current layout.
      this.trackTitleView = null;
      // If not yet bound, the play intent doubles as the bind intent, and onServiceConnected
      // refreshes the UI when the connection completes. Otherwise the UI is refreshed now.
      if(!this.playerBound) {
        this.playerBindRequested = true;
        this.bindService(intent, this.playerConnection, 1);
      } else {
        this.updatePlayerUi();
      }

    }
  }

  /**
   * The current-time label is kept in loadingIndicator, which is also the view the blinker
   * toggles.
   */
  private void setCurrentTimeText(String text) {
    if(this.loadingIndicator == null) {
      this.loadingIndicator = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.loadingIndicator != null) {
      this.loadingIndicator.setText(text);
    }

  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a ringtone type to its display name. Only 1, 2 and 4 are accepted, and 3 or anything else
   * throws IllegalArgumentException. Menu code 3 (alarm) is translated to 4 before it reaches
   * here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
    switch(ringtoneType) {
    case 1:
      nameId = R.string.ringtone;
      break;
    case 2:
      nameId = R.string.notification_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    case 4:
      nameId = R.string.alarm_sound;
    }

    return this.getString(nameId);
  }

  private void setTotalTimeText(String text) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }

  }

  /**
   * Records the text in statusText even when the view cannot be found, so it is still saved and
   * compared later.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  /**
   * Checks each precondition in turn and shows a toast for the first that fails: storage mounted,
   * a playlist present, a valid index, not a live stream, and (for ringtones only) isWifiOnly. If
   * all pass, it hands the item, its folder and the type to SetRingtoneService, which does the
   * actual work.
   */
  private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state, such as
    // read-only or removed, stops the operation.
    if(!"mounted".equals(state)) {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName
          (ringtoneType)}), Toast.LENGTH_LONG).show();
    } else if(this.playlist != null) {
      AudioItem item = this.playlist.hasIndex(trackIndex)?this.playlist.get(trackIndex):null;
      if(item != null) {
        if(item.trackType.isLiveStream()) {
          Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName
              (ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(!this.isWifiOnly() && ringtoneType == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneServiceIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneServiceIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          setRingtoneServiceIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(setRingtoneServiceIntent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Stores the pending type and index first, because the system permission result arrives later in
   * onRequestPermissionsResult and reads them from the fields. The ringtone type doubles as the
   * request code.
   */
  private void requestRingtonePermission(int ringtoneType, int trackIndex) {
    this.permissionRequestCode = ringtoneType;
    this.permissionTrackIndex = trackIndex;
    // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage write access is
    // missing.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only the positive
            // button continues to the system prompt, and any other outcome drops the pending
            // request.
            switch(which) {
            case -2:
              Audio71856.this.permissionRequestCode = -1;
              Audio71856.this.permissionTrackIndex = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Audio71856.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71856.this.permissionRequestCode);
              return;
            default:
              Audio71856.this.permissionRequestCode = -1;
              Audio71856.this.permissionTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio71856.this.permissionRequestCode = -1;
            Audio71856.this.permissionTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType
            );
      }
    } else {
      // When permission is already held, menu code 3 becomes ringtone type 4 (alarm) here, just as
      // onRequestPermissionsResult translates it.
      switch(ringtoneType) {
      case 1:
        this.setRingtoneOrSound(trackIndex, 1);
        break;
      case 2:
        this.setRingtoneOrSound(trackIndex, 2);
        break;
      case 3:
        this.setRingtoneOrSound(trackIndex, 4);
      }

      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }

  }

  /**
   * Applies the mode to our playlist and to the service's playlist, updates the indicator and
   * persists the mode name. A non-empty message is shown as a toast, and the menu path passes null
   * to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String messageIfNotAutomatic) {
    if(this.playlist != null) {
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffleMode = mode;
        this.playlist.shuffle();
      } else {
        this.playlist.shuffleMode = mode;
      }
    }

    Playlist current = null;
    if(this.audioService != null) {
      current = this.audioService.getPlaylist();
    }

    if(current != null) {
      // The service's list is reshuffled only when shuffle is turned on and that list does not
      // contain all of our tracks, or when we have no list. Otherwise only its mode flag changes.
      if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null?!current.containsAll(this.playlist):true)) {
        current.shuffleMode = mode;
        current.shuffle();
      } else {
        current.shuffleMode = mode;
      }
    }

    this.updateShuffleIndicator(mode);
    SharedPreferences preferences = this.getAudioPreferences();
    SharedPreferences.Editor editor;
    if(preferences != null) {
      editor = preferences.edit();
      if(editor != null) {
        // Stored under "PLAYLIST_MODE", which getSavedShuffleMode reads. Every later playlist load
        // takes its mode from here.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(messageIfNotAutomatic != null && messageIfNotAutomatic.length() > 0) {
      this.showToast(messageIfNotAutomatic);
    }

  }

  /**
   * Pushes the repeat mode to the service and to our playlist, redraws the indicator and persists
   * the mode under "REPEAT_MODE". The message is shown as a toast only when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String messageIfNotAutomatic) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIndicator(mode);
    SharedPreferences preferences = this.getAudioPreferences();
    SharedPreferences.Editor editor;
    if(preferences != null) {
      editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(messageIfNotAutomatic != null && messageIfNotAutomatic.length() > 0) {
      this.showToast(messageIfNotAutomatic);
    }

  }

  /**
   * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary tint. SHUFFLE keeps
   * the current icon and uses the accent tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    int controlColor = this.secondaryColor;
    ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffle != null) {
      switch(mode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        controlColor = this.secondaryColor;
        break;
      case SHUFFLE:
        controlColor = this.accentColor;
        break;
      default:
        shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

  }


  /**
   * ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with the
   * accent. Any other mode gets the repeat icon in the secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(repeat != null) {
      int controlColor = this.secondaryColor;
      switch(mode) {
      case ONE_TRACK:
        repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        controlColor = this.accentColor;
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        // This colorPrimary filter is replaced by the SRC_IN accent tint applied after the switch.
        repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        controlColor = this.accentColor;
        break;
      default:
        repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument. Dismissing the
   * dialog without a button goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).
        create().show();
  }

  /**
   * Saves the first fully visible row into the activity's own preferences as "listIndex", for
   * refreshAdapter to scroll back to. It also saves the playlist's playback state and current
   * index. When no row is fully visible, the lookup gives -1 and 0 is stored instead.
   */
  private void savePlaylistState() {
    int index = 0;
    if(this.layoutManager != null) {
      index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(index == -1) {
        index = 0;
      }

      SharedPreferences preferences = this.getPreferences(0);
      SharedPreferences.Editor editor;
      if(preferences != null) {
        editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", index);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Returns true when no TelephonyManager is available or its phone type is not 0
   * (PHONE_TYPE_NONE). The ringtone menu entry and type-1 ringtone setting both depend on this
   * result.
   */
  private boolean isWifiOnly() {
    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * If the refresh item exists, its action view is expanded now and no pending flag is kept.
   * Otherwise refreshSpinning is set to true so onCreateOptionsMenu starts the spinner once the
   * item exists.
   */
  private void startRefreshAnimation() {
    boolean needsAnim = this.refreshMenuItem == null;
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      needsAnim = false;
    }

    this.refreshSpinning = needsAnim;
  }

  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshSpinning = false;
  }

  /**
   * Looks up the seek bar again on each call, since onStop clears it. While the service is playing
   * our playlist, it shows position and duration and wires seeking. Otherwise it resets every
   * control to the no-track state.
   */
  private void updatePlayerUi() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      int pos;
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title is copied only when there is no cached view, no status text, or the
          // status still reads no_track. This keeps newer text from NOW_PLAYING_TEXT broadcasts
          // from being overwritten.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getTrackTitle());
          }

          pos = this.audioService.getPosition();
          String time;
          if(pos != -1) {
            this.seekBar.setProgress(pos);
            time = TimeFormatter.format(pos);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }

          this.setCurrentTimeText(time);
          pos = this.audioService.getDuration();
          if(pos != -1) {
            time = TimeFormatter.format(pos);
          } else {
            time = "0:00";
          }

          this.setTotalTimeText(time);
          // Starts the one-second progress loop only while playing. A paused track shows a fixed
          // position.
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled. The service is asked to seek only when it is playing
            // our list, but the label always follows the thumb.
            if(fromUser && Audio71856.this.audioService != null) {
              if(Audio71856.this.isPlayingCurrentPlaylist()) {
                Audio71856.this.audioService.seekTo(progress);
              }

              Audio71856.this.setCurrentTimeText(TimeFormatter.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        // Redraws rows so any playing-row highlight from another playlist disappears.
        RecyclerView.Adapter oldAdapter = this.recyclerView.getAdapter();
        if(oldAdapter != null) {
          oldAdapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Shows exactly one of play or pause. Pause appears only when the caller reports playing and the
   * service is on our playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && this.isPlayingCurrentPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Asks the playlist manager service to load the saved JSON file. The answer comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (24 hours)
   * normally, and 0 when a track-info dialog or lookup was active before recreation.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.elrebex.online13.Audio71856.PlaylistManager.action.LOAD", (Uri)null, this, Audio71856_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71856_playlist.json");
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.elrebex.online13.Audio71856.PlaylistManager.action.SAVE", (Uri)null, this, Audio71856_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71856_playlist.json");
    // The intent carries only the file name, so the playlist itself is published through the
    // manager's static holder before the service starts.
    Audio71856_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Publishes a base playlist carrying the key, type, saved modes and this class name as its id.
   * It then starts the manager with the resource array ids to build it from, asks it to save
   * afterwards and starts the refresh spinner. The PLAYLIST_EXPANDED broadcast or an
   * ERROR_EXPANDING status stops the spinner.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.elrebex.online13.Audio71856.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio71856_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio71856/playlist_497626_529499_71856";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = this.getSavedShuffleMode();
    expander.repeatMode = this.getSavedRepeatMode();
    expander.id = this.getClass().getName();
    Playlist result = expander.build();
    Audio71856_PlaylistManager.setCurrentPlaylist(result);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71856_track_files);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71856_track_titles);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71856_track_descriptions);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71856_track_types);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71856_playlist.json");
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use (this activity is its context and both listeners) or swaps in
   * the current playlist. It then scrolls back to the saved row and performs a pending auto-play
   * if the service is ready.
   */
  private void refreshAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71856));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      SharedPreferences preferences = this.getPreferences(0);
      int index = 0;
      if(preferences != null) {
        index = preferences.getInt("listIndex", 0);
        if(this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }

      if(this.playlist != null && this.audioService != null) {
        boolean autoPlayingCurrent;
        // An explicit autoPlayTrack takes priority over playFirstOnLoad. With neither pending, the
        // method returns before clearing anything.
        if(this.autoPlayTrack < 0) {
          if(this.playFirstOnLoad) {
            autoPlayingCurrent = this.playlist.matches(this.audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different playlist,
            // so a track already playing or paused here is not restarted. For example, with
            // autoPlayTrack 2 and the service paused on this playlist, nothing plays and
            // autoPlayTrack still resets to -1.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !autoPlayingCurrent) {
              this.playTrack(0);
            }
          } else {
            return;
          }
        } else {
          autoPlayingCurrent = this.playlist.matches(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !autoPlayingCurrent) {
            this.playTrack(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        }

        this.playFirstOnLoad = false;
      }

    }
  }

  /**
   * The blinking itself is carried out by Blinker, which repeatedly runs the runnable built in the
   * constructor.
   */
  private void startBlinking() {
    if(this.blinkHelper != null) {
      this.blinkHelper.start();
    }

  }

  /**
   * Leaves the time label visible after stopping. It does nothing when the label has never been
   * looked up.
   */
  private void stopBlinking() {
    if(this.blinkHelper != null && this.loadingIndicator != null) {
      this.blinkHelper.stop();
      this.loadingIndicator.setVisibility(View.VISIBLE);
    }

  }

  /**
   * A named preferences file used for the shuffle and repeat modes. It is separate from
   * getPreferences, which this screen uses for list position.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored mode name with SEQUENTIAL as the default. Enum.valueOf throws
   * IllegalArgumentException for an unknown stored name. The playlist, service and SEQUENTIAL
   * fallbacks apply only if no preferences object was returned.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = this.getAudioPreferences();
    Playlist.ShuffleMode mode = null;
    if(preferences != null) {
      String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }

    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same scheme as getSavedShuffleMode, with OFF as the default name and the "REPEAT_MODE" key.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = this.getAudioPreferences();
    Playlist.RepeatMode mode = null;
    if(preferences != null) {
      String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }

    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * True only when the service is present, we have a playlist, and the service's list matches it.
   * Most service-facing actions and the broadcast receiver check this.
   */
  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 (Android 6.0) no separate write-settings grant exists, so true is returned.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
  }

  /**
   * Stores the pending request, then offers the system write-settings screen for this package. The
   * result returns to onActivityResult under request code 50, which resumes with the storage
   * permission step.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    this.permissionRequestCode = ringtoneType;
    this.permissionTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch(which) {
        case -2:
          Audio71856.this.permissionRequestCode = -1;
          Audio71856.this.permissionTrackIndex = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.elrebex.online13"));
          Audio71856.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio71856.this.permissionRequestCode = -1;
          Audio71856.this.permissionTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio71856.this.permissionRequestCode = -1;
        Audio71856.this.permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service without losing the track that is
   * playing. If the service holds a different playlist (matches is false), the method
   * returns before setPlaylist, so another screen's playback is left alone.
   */
  private void syncPlaylistWithService(Playlist currentPlaylist) {
    if(this.audioService != null && currentPlaylist != null) {
      Playlist existingPlaylist = this.audioService.getPlaylist();
      if(existingPlaylist != null) {
        // Called before the comparison below. Its effect lies in Playlist.
        Playlist.checkState();
        // When the service already holds this very list, there is no index to carry over, and only
        // the playback state below is copied.
        if(!existingPlaylist.isSameList(this.playlist)) {
          if(!existingPlaylist.matches(currentPlaylist)) {
            return;
          }

          // Keeps the service list's current index if it still points at the playing item.
          // Otherwise the playing item is searched for in the new list, first as an item and then
          // by URL. For example, if one track was inserted before a playing track at index 3,
          // indexOf finds it at 4.
          int newIndex = existingPlaylist.getCurrentIndex();
          if(newIndex == -1 || !AudioItem.isSameTrack(existingPlaylist.get(newIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              newIndex = currentPlaylist.indexOf(currentItem);
              if(newIndex == -1) {
                newIndex = currentPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              newIndex = -1;
            }
          }

          // An index of -1 or one out of range leaves the new list's cursor unchanged.
          if(currentPlaylist.hasIndex(newIndex)) {
            currentPlaylist.setCurrentIndex(newIndex);
          }
        }

        // Copies the service's play, pause or stop state into the new list so later UI checks see
        // the right state.
        currentPlaylist.playbackState = this.audioService.getState();
      }

      // Runs whether or not the service already had a playlist, so an empty service receives this
      // list directly.
      this.audioService.setPlaylist(currentPlaylist);
      this.audioService.startIndex = 0;
    }

  }

  /**
   * Null or empty messages are ignored. Otherwise the single Toast is lazily created and its text
   * replaced.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  @Override
  public void onClick(View source) {
    if(source != null) {
      int id = source.getId();
      Intent intent;
      // Play pushes our playlist to the service and starts from our current index, or 0 when there
      // is no playlist, with player type 0.
      if(id == R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
          intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
          intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
          Analytics.sendEvent("Audio", "Play", "Audio71856");
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == R.id.prev) {
        if(this.isPlayingCurrentPlaylist()) {
          intent = new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.next) {
        if(this.isPlayingCurrentPlaylist()) {
          intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.indicator_shuffle) {
        if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if(id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, each
        // with its own toast.
        switch(mode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
        }
      }
    }

  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
    // ignored.
    if(position < 0) {
      return;
    }

    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
    Analytics.sendEvent("Audio", "Play", "Audio71856");
  }

  /**
   * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
   * item id carries the track index. onContextItemSelected reads both back.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int trackIndex) {
    if(this.playlist != null && this.playlist.hasIndex(trackIndex)) {
      AudioItem item = this.playlist.get(trackIndex);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry requires isWifiOnly as well as the flag, matching the check in
      // setRingtoneOrSound.
      if(this.ringtoneEnabled && this.isWifiOnly()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio71856_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes back from the write-settings screen. If access is now granted and a request is
    // pending, the flow continues to the storage permission step. Otherwise the pending request is
    // dropped.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
          this.requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index set in populateContextMenu. An id of -1 means no track, and
    // the item goes straight to the superclass.
    int playlistIndex = item.getItemId();
    if(playlistIndex != -1) {
      switch(item.getGroupId()) {
      // Groups 1 to 3 first need the write-settings grant and then storage permission. The group
      // number is carried along as the request code, and group 3 becomes alarm type 4 later.
      case 1:
        if(this.ringtoneEnabled) {
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(1, playlistIndex);
          } else {
            this.requestWriteSettingsPermission(1, playlistIndex);
          }

          return true;
        }
        break;
      case 2:
        if(this.notificationEnabled) {
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(2, playlistIndex);
          } else {
            this.requestWriteSettingsPermission(2, playlistIndex);
          }

          return true;
        }
        break;
      case 3:
        if(this.alarmEnabled) {
          if(this.canWriteSettings()) {
            this.requestRingtonePermission(3, playlistIndex);
          } else {
            this.requestWriteSettingsPermission(3, playlistIndex);
          }

          return true;
        }
        break;
      // Group 4 shares the chosen track's "listening to" text. The app-name text replaces it if it
      // comes back empty.
      case 4:
        if(this.shareEnabled) {
          Intent shareItem = null;
          if(this.playlist != null) {
            AudioItem mi = this.playlist.get(playlistIndex);
            if(mi != null) {
              String text = this.buildListeningToText(mi);
              if(text.length() == 0) {
                text = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.defaultAccentColor)});
              }

              shareItem = new Intent("android.intent.action.SEND");
              shareItem.setType("text/plain");
              shareItem.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(shareItem != null) {
            this.startActivity(shareItem);
            return true;
          }
        }
        break;
      // Group 6 records the track and shows progress dialog 3. That dialog's onPrepareDialog
      // starts the actual lookup.
      case 6:
        if(this.playlist != null) {
          AudioItem mi = this.playlist.get(playlistIndex);
          if(mi != null) {
            mi.trackType.isLiveStream();
            this.pendingTrackItem = mi;
            this.showDialog(3);
          }
        }
        break;
      // Group 11 downloads a cacheable, non-live track and plays it when done. It builds a pending
      // play intent (with playlist id, manager prefix and title) plus a pending playlist-load
      // intent, then hands both to the cache service directly or by an intent if the service is
      // unbound.
      case 11:
        if(this.playlist != null) {
          AudioItem mi = this.playlist.get(playlistIndex);
          if(mi != null && mi.isCacheable() && !mi.trackType.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator, so they are not
            // merged with earlier ones of the same intent.
            int autoPlayIntentRequestCode = IdGenerator.next();
            Playlist autoPlayIntentPlaylist = this.playlist;
            String text = mi.title;
            Intent autoPlayIntent = new Intent("com.elrebex.online13.audio.action.PLAY", (Uri)null, this, AudioService.class);
            autoPlayIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlistIndex);
            autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            if(autoPlayIntentPlaylist != null) {
              autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", autoPlayIntentPlaylist.id);
            }

            autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71856_PlaylistManager.getActionPrefix());
            if(text != null && !text.isEmpty()) {
              autoPlayIntent.putExtra("com.elrebex.online13.extra.TITLE", text);
            }

            Intent loadPlaylistIntent = Audio71856_PlaylistManager.createLoadIntent(this, "Audio71856_playlist.json");
            autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, autoPlayIntent, 0);
            if(autoPlayPendingIntent != null) {
              if(this.audioCacheService != null) {
                this.audioCacheService.download(mi.url, false, true, autoPlayPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", (Uri)null, this.
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", mi.url);
                downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                this.startService(downloadIntent);
              }

              getEventName();
              this.getActivityTitleForAnalytics();
              Analytics.sendEvent("Audio", "Play", "Audio71856");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }

            return true;
          }
        }
        break;
      // Group 12 queues a plain download without auto-play, for cacheable, non-live tracks only.
      case 12:
        if(this.playlist != null) {
          AudioItem mi = this.playlist.get(playlistIndex);
          if(mi != null && mi.isCacheable() && !mi.trackType.isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.downloadFile(mi.url);
            } else {
              Intent intent1 = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", (Uri)null, this.
                  getApplicationContext(), AudioCacheService.class);
              intent1.putExtra("com.elrebex.online13.extra.FROM_URI", mi.url);
              intent1.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
              this.startService(intent1);
            }

            return true;
          }
        }
        break;
      // Group 13 cancels a download and needs the cache service bound, since no intent fallback
      // exists here.
      case 13:
        if(this.playlist != null && this.audioCacheService != null) {
          AudioItem mi = this.playlist.get(playlistIndex);
          if(mi != null) {
            this.audioCacheService.cancelDownload(mi.url);
            return true;
          }
        }
        break;
      // Groups 14 and 15 both simply play the selected track.
      case 14:
      case 15:
        this.playTrack(playlistIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71856");
        return true;
      // Groups 16 and 17 pause or stop the service, but only when it is on our playlist and the
      // track is playable.
      case 16:
        if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.
            getPlaylist()) && this.playlist.isPlayableAt(playlistIndex)) {
          this.audioService.startIndex = 0;
          this.audioService.setPlayOnLoad(false);
          Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(pauseIntent);
          return true;
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.
            getPlaylist()) && this.playlist.isPlayableAt(playlistIndex)) {
          this.audioService.startIndex = 0;
          this.audioService.setPlayOnLoad(false);
          Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
          this.startService(stopIntent);
          return true;
        }
        break;
      // Group 18 restarts from zero. It seeks the player if it is on our list and resets the
      // cached progress for that URL, then redraws. It returns true only when an adapter exists to
      // redraw.
      case 18:
        if(this.audioService != null && this.playlist != null) {
          boolean ok = false;
          if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(playlistIndex)) {
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnLoad(false);
            this.audioService.seekTo(0);
            if(this.audioCacheService != null) {
              this.audioCacheService.setProgress2(this.playlist.getUrl(playlistIndex), 0);
            }

            ok = true;
          } else if(this.audioCacheService != null) {
            this.audioCacheService.setProgress2(this.playlist.getUrl(playlistIndex), 0);
            ok = true;
          }

          if(ok) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Group 19 deletes the cached file, through the bound service or by an intent when unbound.
      case 19:
        if(this.playlist != null) {
          AudioItem mi = this.playlist.get(playlistIndex);
          if(mi != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(mi.url);
            } else {
              Intent intent1 = new Intent("com.elrebex.online13.AudioCache.action.DELETE", (Uri)null, this.
                  getApplicationContext(), AudioCacheService.class);
              intent1.putExtra("com.elrebex.online13.extra.FROM_URI", mi.url);
              this.startService(intent1);
            }

            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      // A group case that breaks out of the switch lands here, so the item counts as handled even
      // when its conditions were not met.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls and list, restores dialog and spinner state, then starts the playlist:
   * load or build it now, or wait for a load already in progress. Binding and receivers are left
   * to onStart, so every playlist result arrives after the receivers exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio71856_activity_title);
    // The controls layout is inflated into the stub before any control lookups. Otherwise the
    // play, pause and indicator views would not exist yet.
    ViewStub stubControls = (ViewStub)this.findViewById(R.id.music_controls);
    if(stubControls != null) {
      stubControls.setLayoutResource(R.layout.music_controls);
      stubControls.setInflatedId(-1);
      View inflated = stubControls.inflate();
      if(inflated == null) {
        stubControls.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // recyclerView is dereferenced without a check here and in several later methods, so the
    // layout must provide R.id.recycler.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean firstUse = false;
    if(this.defaultAccentColor == -1) {
      this.defaultAccentColor = AppNames.getAppNameId(this);
    }

    if(savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending lookup sets firstUse, which forces a fresh load (maximum age 0) below.
      if(this.pendingTrackItem != null) {
        firstUse = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if(intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstOnLoad = false;
    // If the manager is not already loading, this screen starts the work. An expandable playlist
    // is loaded from JSON, while a fixed one is built synchronously from resource arrays and shown
    // at once.
    if(!Audio71856_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71856_track_types, R.array.Audio71856_track_files);
      if(this.playlistExpandable) {
        this.refreshActionNeeded = true;
        // 86400000 ms is 24 hours. It drops to 0 when a track-info dialog or lookup is being
        // restored.
        long maxAgeMillisecs = 86400000L;
        if(this.showingTrackInfo || firstUse) {
          maxAgeMillisecs = 0L;
        }

        this.loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71856/playlist_497626_529499_71856";
        expander = expander.withResources(this, R.array.Audio71856_track_files, R.array.Audio71856_track_titles, R.array.Audio71856_track_descriptions, R.array.Audio71856_track_types);
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.id = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshAdapter();
      }
    } else {
      // A load is already running, for example after a rotation, so its result will arrive as a
      // broadcast. Only the menu flags are recomputed on a fresh start, and the spinner is
      // restarted if an expand is in progress.
      if(savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71856_track_types, R.array.Audio71856_track_files);
        this.refreshActionNeeded = this.playlistExpandable;
      }

      if(Audio71856_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)this.getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    // Runs last so that the inflated controls exist to be tinted.
    this.applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
   * indeterminate progress dialog whose cancel aborts the lookup and removes itself, so its next
   * showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int whichButton) {
          Audio71856.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio71856.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      dialog = new ProgressDialog(this);
      ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
      ((ProgressDialog)dialog).setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if(Audio71856.this.currentTask != null) {
            Audio71856.this.currentTask.cancel(true);
            Audio71856.this.currentTask = null;
            Audio71856.this.pendingTrackItem = null;
            Audio71856.this.removeDialog(3);
          }

        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Runs on every showDialog. For dialog 2 it fills each section from the trackInfo fields. For
   * dialog 3 it starts the lookup, so the managed-dialog restore after recreation also restarts
   * the lookup from the saved pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView heading = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(heading != null) {
          // An empty or null title falls back to the track_has_no_title string, while the other
          // sections are hidden instead.
          heading.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
        }

        // Each section that follows has a heading, a divider line and a text view. All three are
        // shown when its value is non-empty and gone otherwise.
        View mline = this.trackInfoView.findViewById(R.id.artist_heading);
        View tv = this.trackInfoView.findViewById(R.id.artist_line);
        heading = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(mline != null) {
            mline.setVisibility(View.VISIBLE);
          }

          if(tv != null) {
            tv.setVisibility(View.VISIBLE);
          }

          if(heading != null) {
            heading.setText(this.trackInfoArtist);
            heading.setVisibility(View.VISIBLE);
          }
        } else {
          if(mline != null) {
            mline.setVisibility(View.GONE);
          }

          if(tv != null) {
            tv.setVisibility(View.GONE);
          }

          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
        }

        mline = this.trackInfoView.findViewById(R.id.album_heading);
        tv = this.trackInfoView.findViewById(R.id.album_line);
        heading = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(mline != null) {
            mline.setVisibility(View.VISIBLE);
          }

          if(tv != null) {
            tv.setVisibility(View.VISIBLE);
          }

          if(heading != null) {
            heading.setText(this.trackInfoAlbum);
            heading.setVisibility(View.VISIBLE);
          }
        } else {
          if(mline != null) {
            mline.setVisibility(View.GONE);
          }

          if(tv != null) {
            tv.setVisibility(View.GONE);
          }

          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
        }

        mline = this.trackInfoView.findViewById(R.id.year_heading);
        tv = this.trackInfoView.findViewById(R.id.year_line);
        heading = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(mline != null) {
            mline.setVisibility(View.VISIBLE);
          }

          if(tv != null) {
            tv.setVisibility(View.VISIBLE);
          }

          if(heading != null) {
            heading.setText(this.trackInfoYear);
            heading.setVisibility(View.VISIBLE);
          }
        } else {
          if(mline != null) {
            mline.setVisibility(View.GONE);
          }

          if(tv != null) {
            tv.setVisibility(View.GONE);
          }

          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
        }

        mline = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        tv = this.trackInfoView.findViewById(R.id.shoutcast_line);
        heading = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(mline != null) {
            mline.setVisibility(View.VISIBLE);
          }

          if(tv != null) {
            tv.setVisibility(View.VISIBLE);
          }

          if(heading != null) {
            heading.setText(this.trackInfoShoutcast);
            heading.setVisibility(View.VISIBLE);
          }
        } else {
          if(mline != null) {
            mline.setVisibility(View.GONE);
          }

          if(tv != null) {
            tv.setVisibility(View.GONE);
          }

          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
        }

        mline = this.trackInfoView.findViewById(R.id.description_heading);
        tv = this.trackInfoView.findViewById(R.id.description_line);
        heading = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(mline != null) {
            mline.setVisibility(View.VISIBLE);
          }

          if(tv != null) {
            tv.setVisibility(View.VISIBLE);
          }

          if(heading != null) {
            heading.setText(this.trackInfoDescription);
            heading.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The scroll is posted so it runs after the dialog has been laid out, when scrolling
              // to the saved offset can take effect.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(mline != null) {
            mline.setVisibility(View.GONE);
          }

          if(tv != null) {
            tv.setVisibility(View.GONE);
          }

          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      AudioItem item = this.pendingTrackItem;
      if(item != null) {
        // Live streams use MetadataTask, unless the URL equals lastBadTrackInfoHtml, in which case
        // the dialog opens at once with empty metadata.
        if(item.trackType.isLiveStream()) {
          if(this.isNewTrackInfoHtml(item.url)) {
            this.pendingTrackItem = item;
            MetadataTask task = new MetadataTask(new Audio71856_StreamInfoListener(this, item));
            this.currentTask = task;
            task.execute(new String[]{item.url});
          } else {
            this.showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          this.pendingTrackItem = item;
          TrackInfoCallback callback = new Audio71856_TrackInfoListener(this, item);
          // Local tracks are read from the APK assets, under the playlist folder when one is set.
          // Other tracks are probed over the network with StreamInfoTask.
          if(item.isLocal()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            this.currentTask = task;

            try {
              String assetPath = item.url;
              String folder = this.playlist != null ? this.playlist.folder : null;
              if(folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }

              AssetFileDescriptor fd = this.getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{fd});
            } catch (IOException ex) {
              ex.printStackTrace();
              this.currentTask = null;
              this.pendingTrackItem = null;
              if(this.handler != null) {
                this.handler.post(new Audio71856_TrackInfoFallback(this, item));
              }
            }
          } else {
            StreamInfoTask task = new StreamInfoTask(callback);
            this.currentTask = task;
            task.execute(new String[]{item.url});
          }
        }
      } else {
        // With no track recorded, a failure runnable is posted and the error is reported to
        // analytics.
        if(this.handler != null) {
          this.handler.post(new Audio71856_TrackInfoFailure(this));
        }

        Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }

  }

  /**
   * Writes the same keys that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    View scrollView;
    // The scroll offset is read from the live view only while the info dialog is showing.
    // Otherwise the last stored offset is written.
    if(this.showingTrackInfo && this.trackInfoView != null) {
      scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds the player (START action, BIND_AUTO_CREATE) and the cache service
   * if not already bound, and registers the three local receivers. It ends with a UI refresh that
   * reflects whatever is known so far.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    Intent intent;
    if(!this.playerBound && !this.playerBindRequested) {
      this.playerBindRequested = true;
      intent = new Intent("com.elrebex.online13.audio.action.START", (Uri)null, this, AudioService.class);
      intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.playerConnection, 1);
    }
    if(!this.cacheServiceBound) {
      this.bindService(new Intent("com.elrebex.online13.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, 1);
    }

    IntentFilter filter1;
    // Each receiver field is null exactly when it is unregistered, which keeps registration
    // idempotent across repeated starts.
    if(this.audioServiceReceiver == null) {
      filter1 = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
      filter1.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter1.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
      filter1.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
      filter1.addAction("com.elrebex.online13.broadcast.ERROR");
      filter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new Audio71856.AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter1);
      }
    }

    if(this.setRingtoneReceiver == null) {
      filter1 = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
      filter1.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
      filter1.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new Audio71856.SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter1);
      }
    }

    if(this.playlistManagerReceiver == null) {
      filter1 = new IntentFilter("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter1.addAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter1.addAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter1.addAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter1.addAction("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.ERROR");
      filter1.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new Audio71856.PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter1);
      }
    }

    this.updatePlayerUi();
  }

  /**
   * Undoes onStart in reverse. It saves an expandable playlist unless a save is already running,
   * cancels cache reconciliation, unbinds both services, unregisters the receivers, forgets cached
   * views and stops the spinner.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio71856_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }

    if(this.cacheUpdateTask != null) {
      this.cacheUpdateTask.cancel(true);
      this.cacheUpdateTask = null;
    }

    if(this.playerBound) {
      this.unbindService(this.playerConnection);
      this.playerBound = false;
      this.playerBindRequested = false;
    }
    if(this.cacheServiceBound) {
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }

    if(this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * Request codes 1, 2 and 3 are the ringtone menu codes, with 3 becoming alarm type 4. A grant
   * result of 0 is PERMISSION_GRANTED. A denial or an empty result array sets nothing, and the
   * pending request is dropped for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean t;
    switch(requestCode) {
    case 1:
      t = false;
      if(grantResults.length > 0) {
        t = false;
        if(grantResults[0] == 0) {
          t = true;
        }
      }

      if(t) {
        this.setRingtoneOrSound(this.permissionTrackIndex, 1);
      }
      break;
    case 2:
      t = false;
      if(grantResults.length > 0) {
        t = false;
        if(grantResults[0] == 0) {
          t = true;
        }
      }

      if(t) {
        this.setRingtoneOrSound(this.permissionTrackIndex, 2);
      }
      break;
    case 3:
      t = false;
      if(grantResults.length > 0) {
        t = false;
        if(grantResults[0] == 0) {
          t = true;
        }
      }

      if(t) {
        this.setRingtoneOrSound(this.permissionTrackIndex, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * For expandable playlists it consults the manager's recorded status on return. After an
   * expansion it expands again, and after a save it reloads with the 24-hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio71856_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }

  }

  /**
   * Saves the list position every time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.savePlaylistState();
    this.retainedInstance = false;
  }

  /**
   * The share item is forced into the action bar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with its
   * icon, or removed. The refresh item is kept only when refreshActionNeeded is true, and a
   * deferred spin starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareInMenu) {
      MenuItem sharePlayingMenuItem = menu.findItem(R.id.share);
      if(sharePlayingMenuItem != null) {
        sharePlayingMenuItem.setShowAsAction(2);
        if(sharePlayingMenuItem != null) {
          sharePlayingMenuItem.setShowAsAction(2);
          sharePlayingMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.refreshActionNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.refreshSpinning) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Items that set ok to false, including the shuffle items after changing mode, are also offered
   * to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok = true;
    switch(item.getItemId()) {
    case R.id.goto_current_track:
      if(this.isPlayingCurrentPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
        this.layoutManager.scrollToPositionWithOffset(this.audioService.getPlaylist().getCurrentIndex(), 0);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.refresh:
      this.savePlaylistState();
      this.expandPlaylist();
      getEventName();
      this.getActivityTitleForAnalytics();
      Analytics.sendEvent("Audio", "Refresh", "Audio71856");
      Analytics.trackTrackerEvent("Audio", "Refresh", (String)null);
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
      } else {
        ok = false;
      }
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
      } else {
        ok = false;
      }
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
      } else {
        ok = false;
      }
      break;
    // The share text comes from the service's current track when one is loaded, otherwise from our
    // playlist's current item, and finally falls back to the app name.
    case R.id.share: {
      String listeningText = "";
      if(this.audioService != null && this.audioService.hasTrack()) {
        String currentTitle = this.audioService.getTrackTitle();
        if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
          listeningText = this.getString(R.string.listening_to, new Object[]{currentTitle});
        }

        AudioItem mi1 = this.audioService.getCurrentItem();
        if(mi1 != null && mi1.isStream()) {
          if(listeningText.length() > 0) {
            listeningText = listeningText + " ";
          }

          listeningText = listeningText + mi1.url;
        }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        listeningText = this.buildListeningToText(this.playlist.getCurrent());
      }

      if(listeningText.length() == 0) {
        listeningText = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.
            defaultAccentColor)});
      }

      Intent shareText = new Intent("android.intent.action.SEND");
      shareText.setType("text/plain");
      shareText.putExtra("android.intent.extra.TEXT", listeningText);
      this.startActivity(shareText);
      break;
    }
    case R.id.shuffle_mode_off:
      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
      ok = false;
      break;
    case R.id.shuffle_mode_on:
      this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
      ok = false;
      break;
    case R.id.stop:
      if(this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
        this.startService(intent);
      }
      break;
    default:
      ok = false;
    }

    if(!ok) {
      if(super.onOptionsItemSelected(item)) {
        return true;
      }

      ok = false;
    }

    return ok;
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes, so the radio-style
   * menu reflects the preferences.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItemGroup = menu.findItem(R.id.shuffle_mode);
    if(shuffleMenuItemGroup != null) {
      SubMenu repeatMenuItemGroup = shuffleMenuItemGroup.getSubMenu();
      if(repeatMenuItemGroup != null) {
        shuffleMenuItemGroup = repeatMenuItemGroup.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
        if(shuffleMenuItemGroup != null) {
          shuffleMenuItemGroup.setChecked(true);
        }
      }
    }

    shuffleMenuItemGroup = menu.findItem(R.id.repeat_mode);
    if(shuffleMenuItemGroup != null) {
      SubMenu repeatSubMenu = shuffleMenuItemGroup.getSubMenu();
      if(repeatSubMenu != null) {
        Playlist.RepeatMode menuItem = this.getSavedRepeatMode();
        int id = R.id.repeat_mode_off;
        switch(menuItem) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        shuffleMenuItemGroup = repeatSubMenu.findItem(id);
        if(shuffleMenuItemGroup != null) {
          shuffleMenuItemGroup.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A mutedColor of -1 means the swatch has no muted colour, so the background is left unchanged.
   * The vibrant colour goes to applyToolbarTheme, where -1 selects the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
    if(mutedColor != -1) {
      this.toolbarColor = mutedColor;
      LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if(controlsLayout != null) {
        controlsLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    this.applyToolbarTheme(vibrantColor);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels the lookup and drops the service reference, so any later posted work finds no service.
   */
  @Override
  protected void onDestroy() {
    if(this.currentTask != null) {
      this.currentTask.cancel(true);
      this.currentTask = null;
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Ends the lookup: a state save after this no longer records one in progress.
   */
  void clearTrackInfo() {
    this.currentTask = null;
    this.pendingTrackItem = null;
  }

  /**
   * New track info shows from the top of the dialog.
   */
  void refreshTrackInfoViews() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
   */
  void dismissTrackInfoPopup() {
    this.removeDialog(2);
  }

  /**
   * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
   * fills the dialog fields and shows dialog 2. With item title "Radio" and stream title "Song",
   * the heading becomes "Radio", two line separators, then "Song".
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    this.currentTask = null;
    this.pendingTrackItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          // The comparison is by reference, so only the shared empty instance counts as having no
          // metadata.
          if(metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0?item.title + lineSeparator + lineSeparator + metadata.getTitle():item.title;
            String statusLine = getString(metadata.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
            String currentLine = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)});
            String peakLine = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)});
            String maxLine = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)});
            String bitrateLine = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
            // The station block is five lines: online status, current and unique listeners, peak,
            // maximum and bitrate.
            String statusOnline = statusLine + lineSeparator + currentLine + lineSeparator + peakLine + lineSeparator + maxLine + lineSeparator + bitrateLine;
            trackInfoShoutcast = statusOnline;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.trackTrackerEvent("Audio", "Show Track Info", isNewTrackInfoHtml(item.url)?"Valid 7.html":"Invalid 7.html");
        }
      });
    }

  }

  /**
   * False for a null URL or one equal to lastBadTrackInfoHtml. Elsewhere it chooses between a
   * fresh metadata lookup and the analytics label.
   */
  private boolean isNewTrackInfoHtml(String url) {
    return url != null && !url.equals(this.lastBadTrackInfoHtml);
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the resolved file exists
   * on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Runs in the background over the playlist, bringing each cached entry's downloaded flag and
   * status in line with the files on disk and with what the player is doing. It stops early when
   * cancelled. Its Boolean result tells onPostExecute whether the list must be redrawn.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio71856 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if(this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean cacheAvailable = this.activity.audioCacheService != null;
        boolean autoDownload = NetworkState.isCachingAllowed();
        if(this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
          AudioItem currentItem;
          if(isCurrentPlaylist) {
            currentItem = this.activity.audioService.getCurrentItem();
          } else {
            // When the service holds another playlist, a placeholder item stands in, so
            // isSameTrack has something to compare against.
            currentItem = AudioItem.empty();
          }

          int count = this.activity.playlist.size();

          for(int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.get(i);
            if(item != null) {
              String url = item.url;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if(this.activity.audioCacheService.isInCache(url)) {
                CacheItem cached = this.activity.audioCacheService.getItem(url);
                // If a record claims to be downloaded but its file is gone, the flag is cleared. A
                // DOWNLOADED status without the flag gets the flag when the file exists, and is
                // reset to NONE otherwise.
                if(cached.downloaded) {
                  if(!(cacheAvailable && this.activity.cachedFileExists(cached.fileName))) {
                    this.activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if(cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if(cacheAvailable && this.activity.cachedFileExists(cached.fileName)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState state = cached.state;
                // Queued entries start downloading only when NetworkState allows caching. Playing
                // or streaming marks left on tracks that are no longer current are set to STOPPED.
                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if(item.isCacheable() && !item.trackType.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.url);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's status follows the player: STREAMING or PLAYING while playing,
              // and PAUSED when paused.
              if(isCurrentPlaylist && isCurrentItem) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // With no player bound, only the disk checks run, since no track can be current.
          int count = this.activity.playlist.size();

          for(int i = 0; i < count && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.get(i);
            if(item != null) {
              String url = item.url;
              if(this.activity.audioCacheService.isInCache(url)) {
                CacheItem cached = this.activity.audioCacheService.getItem(url);
                if(cached.downloaded) {
                  if(cacheAvailable && this.activity.cachedFileExists(cached.fileName)) {
                    continue;
                  }

                  this.activity.audioCacheService.setDownloaded(url, false);
                } else {
                  if(cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  if(cacheAvailable && this.activity.cachedFileExists(cached.fileName)) {
                    this.activity.audioCacheService.setDownloaded(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }

                changed = true;
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws only when not cancelled and something changed. The activity's recyclerView may be
     * null.
     */
    @Override
    protected final void onPostExecute(Object objChanged) {
      Boolean changed = (Boolean)objChanged;
      if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Handles player broadcasts, but only while the service is on our playlist, so another screen's
   * playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!isPlayingCurrentPlaylist()) {
        return;
      }

      String text;
      if("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.elrebex.online13.extra.STATE");
        intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the state extra does not name a PlaybackState.
        switch(AudioService.PlaybackState.valueOf(text)) {
        case Playing:
          updatePlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        case Preparing:
          if(audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }

          updatePlayPauseButtons(true);
          stopBlinking();
          if(seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          break;
        // On stop, the position resets. The title is blanked unless it already reads no_track.
        case Stopped:
          if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if(seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlinking();
          if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        default:
          break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
        if(text != null && text.length() != 0) {
          if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }

        setTrackTitle(text);
      } else if(!"com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action) && "com.elrebex.online13.broadcast.ERROR".equals(action)) {
        text = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
        if(text != null) {
          setTrackTitle(text);
        }
      }

    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies manager results. Loaded or expanded lists replace ours, pick up the saved modes and
   * are synced with the player. A missing saved list triggers an expansion, and expansion ends or
   * errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean samePlaylist;
      Playlist loaded;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before our playlist is replaced. A service with no playlist counts as the same.
        // A true value implies audioService was non-null, which the reassignment below relies on.
        samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        repeatMode = getSavedRepeatMode();
        shuffleMode = getSavedShuffleMode();
        loaded = Audio71856_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // Only a loaded list is saved again here. The expand request already carried
          // SAVE_AFTER_EXPANDING.
          savePlaylist();
          if(samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerUi();
          if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        repeatMode = getSavedRepeatMode();
        shuffleMode = getSavedShuffleMode();
        loaded = Audio71856_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshAdapter();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if(samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      } else if(!"com.elrebex.online13.Audio71856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if("com.elrebex.online13.Audio71856.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusStr = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
          if(statusStr != null) {
            PlaylistStatus code = PlaylistStatus.valueOf(statusStr);
            switch(code) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
            }
          }
        }
      }

    }
  }
}
