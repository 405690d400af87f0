/*
 * Shows one audio playlist with player controls, and drives playback through a bound AudioService
 * and caching through a bound AudioCacheService. onCreate either builds the playlist at once from
 * resource arrays or asks Audio71863_PlaylistManager to load or expand it, and the manager's
 * result comes back as a local broadcast. onStart binds both services and registers three
 * broadcast receivers, and onStop saves, cancels, unbinds and unregisters in the reverse
 * direction. When the player service connects, its playlist and ours are reconciled. From then on,
 * state, position and title broadcasts update the seek bar, times, title and play/pause buttons.
 * Shuffle and repeat choices live in shared preferences, so every playlist built here starts with
 * them.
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
 * The activity is its own click listener for the control buttons. setupAdapter also passes it to
 * PlaylistAdapter as the track click listener and the track menu listener, so row clicks arrive in
 * onItemClick and menu building in populateContextMenu.
 */
public class Audio71863 
  extends AndromoActivity
    implements 
      View.OnClickListener,
      PlaylistAdapter.OnTrackClickListener,
      PlaylistAdapter.OnTrackMenuListener
{
  private static boolean enabled = true;
  /**
   * The helper is static, so all instances share it. isParentReachable asks it about the
   * "material" key.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  @Override
  protected void setContentView()
  {
    // The layout must hold the views looked up by id below: the controls stub, recycler, seek bar,
    // time and title texts, and the ad container.
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);

    // This is fetched here because onStart registers all three receivers with it and onStop
    // unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio71863_activity_title);
    
    // Inflate the music controls into their stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the stub's id, R.id.music_controls.
      // onToolbarSwatchReady looks the controls up as a LinearLayout under that id to paint their
      // background.
      stub.setInflatedId(ViewStub.NO_ID); // Retain the id of the ViewStub itself
      View layout = stub.inflate();

      // If inflation gave no view, the stub is hidden. The later findViewById calls then return
      // null, and every use below checks for that.
      if (layout == null)
        stub.setVisibility(View.GONE);
    }
    
    // Get hold of the buttons and add a listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    // Prev, next, shuffle and repeat all share the one onClick handler, which tells them apart by
    // view id.
    ImageButton _button = (ImageButton) findViewById(R.id.prev);
    if (_button != null)
    {
      _button.setOnClickListener(this);
    }
    
    _button = (ImageButton) findViewById(R.id.next);
    if (_button != null)
    {
      _button.setOnClickListener(this);
    }
    
    _button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (_button != null)
    {
      _button.setOnClickListener(this);
    }
    
    _button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (_button != null)
    {
      _button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that changes to the rows never resize the list itself, which
    // lets notifyDataSetChanged relayout more cheaply.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Resolve the app's theme color once.
    if (appThemeColor == -1)
      appThemeColor = AppNames.getAppNameId(this);

    boolean fetchDescriptions = false;
    // A bundle is present only after recreation, and its keys match the ones written in
    // onSaveInstanceState. fetchDescriptions becomes true when the info dialog was open or a
    // lookup was pending, which forces an immediate playlist reload below.
    if (icicle != null)
    {
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      fetchDescriptions = showingTrackInfo;
      lastBadHtml = icicle.getString("LastBad7Html");
      pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        fetchDescriptions = true;

      trackInfoTitle = icicle.getString("TrackInfoTitle");
      trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      trackInfoArtist = icicle.getString("TrackInfoArtist");
      trackInfoYear = icicle.getString("TrackInfoYear");
      trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      trackInfoDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

      statusText = icicle.getString("StatusText");
      // setTrackTitle also writes statusText back, so the restored text is saved again on the next
      // state save.
      if (statusText != null)
        setTrackTitle(statusText);

      progressStartPending = icicle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }

    Intent startingIntent = getIntent();
    if (startingIntent != null)
    {
      // AutoPlayTrack is a track index to start once both the service and the playlist are ready,
      // and -1 means none. setupAdapter and the service connection consume it.
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      startingIntent.getBooleanExtra("fromNotification", false);
    }
    
    autoPlayPending = false;
    
    // While the manager is busy loading or expanding, no second request is sent. The running
    // request reports back through PlaylistManagerReceiver.
    if (!Audio71863_PlaylistManager.isLoadingOrExpanding(this))
    {
      // An expandable playlist is loaded by the playlist manager service;
      // otherwise the built-in list is used directly.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio71863_track_types, R.array.Audio71863_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Reload at once while track info is shown or pending, else accept a day-old copy
        final long maxAge = !showingTrackInfo && !fetchDescriptions ? 86400000L : 0L;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. With track info shown or pending, maxAge is
        // 0, so any saved copy counts as too old.
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays. Its
        // name, type and id are the same values expandPlaylist uses, so both ways produce lists
        // that describe the same playlist.
        Playlist.PlaylistExpander _expander = new Playlist.PlaylistExpander(this);
        _expander.name = "Audio71863/playlist_497626_529499_71863";
        Playlist.PlaylistExpander _resourceExpander = _expander.withResources
          (
            this, 
            R.array.Audio71863_track_files,
            R.array.Audio71863_track_titles,
            R.array.Audio71863_track_descriptions,
            R.array.Audio71863_track_types
          );
        _resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
        // The modes come from shared preferences through getShuffleMode and getRepeatMode, so a
        // saved choice carries into the fresh list.
        _resourceExpander.shuffleMode = getShuffleMode();
        _resourceExpander.repeatMode = getRepeatMode();
        _resourceExpander.id = getClass().getName();

        playlist = _resourceExpander.build();
        // audioService is still null in onCreate, because binding starts in onStart. Autoplay for
        // this list is therefore left to the service connection callback.
        setupAdapter();
      }
    }
    else
    {
      // On a fresh start the flags were not restored from the bundle.
      if (icicle == null)
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71863_track_types, R.array.Audio71863_track_files);
      
      // The menu does not exist yet in onCreate, so this call only sets progressStartPending.
      // onCreateOptionsMenu then starts the spinner.
      if (Audio71863_PlaylistManager.isExpanding(this))
        updateRefreshMenu();
    }
    
    // Ask the media player to handle volume button keypresses
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // onDelayedAdLoad repeats this same call into the same container.
    AdManager.loadAd
    (
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout)
    );

    // Save the initial display rotation
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null)
      rotation = disp.getRotation();

    // -1 means no foreground color is known yet, so applyThemeColors resolves the colors from the
    // toolbar theme attribute.
    applyThemeColors(-1);
  }

  /**
   * toolbarColor holds the swatch background last set by onToolbarSwatchReady.
   */
  private int toolbarColor;
  int appThemeColor = -1;

  /**
   * normalColor and accentColor start with the same value until applyThemeColors runs. If the
   * theme attribute is missing, they stay at this value.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;

  /**
   * normalColor tints play, pause, prev and next and colors the title and time texts. accentColor
   * tints the shuffle and repeat indicators, and the update*Indicator methods switch between the
   * two. A toolbarTheme of -1 asks for the primary text color of R.attr.toolbar_theme. If that
   * attribute resolves to 0, normalColor keeps its previous value.
   */
  private void applyThemeColors(int toolbarTheme)
  {
    if (toolbarTheme == -1)
    {
      // Get the standard colors for this activity.
      final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        // The parameter is reused to hold the resolved primary color, which then becomes
        // normalColor.
        toolbarTheme = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
        normalColor = toolbarTheme;
      }
    }
    else
    {
      normalColor = toolbarTheme;
    }

    // Set normal color as the default accent color
    accentColor = normalColor;

    // The theme is resolved again whichever branch ran. An explicit foreground color from the
    // swatch still gets its accent from the theme's secondary text color. Without the theme, the
    // accent equals normalColor.
    final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), normalColor);
    }

    // Apply the theme colors to the player controls.
    ImageView _icon = (ImageView) findViewById(R.id.play);
    if (_icon != null)
      _icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    _icon = (ImageView) findViewById(R.id.pause);
    if (_icon != null)
      _icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    TextView _textView = (TextView) findViewById(R.id.track_title);
    if (_textView != null)
      _textView.setTextColor(normalColor);

    _textView = (TextView) findViewById(R.id.time_current);
    if (_textView != null)
      _textView.setTextColor(normalColor);

    _icon = (ImageView) findViewById(R.id.prev);
    if (_icon != null)
      _icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    _icon = (ImageView) findViewById(R.id.next);
    if (_icon != null)
      _icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

    _icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (_icon != null)
      _icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    _icon = (ImageView) findViewById(R.id.indicator_repeat);
    if (_icon != null)
      _icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    _textView = (TextView) findViewById(R.id.time_total);
    if (_textView != null)
      _textView.setTextColor(normalColor);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 leaves the controls' background as it was. The foreground is passed on in
    // every case, and when it is -1 applyThemeColors falls back to the theme.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The names of possible parent activities come from the shared resource array
    // R.array.activity_000_classes.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  /**
   * The layout manager is kept separately because savePlaylistState reads the first visible row
   * from it and the goto-track menu action scrolls with it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;
  /**
   * Set when the refresh spinner should run but the refresh menu item does not exist yet.
   * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is saved in the
   * bundle so the request survives recreation.
   */
  private boolean progressStartPending;
  /**
   * A false value also removes the refresh item from the options menu.
   */
  private boolean refreshNeeded;   // Whether playlist needs to be refreshed
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // The player type is reread on every start, so a changed preference takes effect after
    // returning to the screen.
    streamMode = PodcastPreferences.getPlayerType(this);
    
    // Bind to the service so we can retrieve information about
    // which track is playing
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // BIND_AUTO_CREATE creates the service if it is not running. playlistConnection then
      // receives the binder and reconciles playlists.
      Intent startIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playlistConnection, BIND_AUTO_CREATE);
    }
    // The cache connection's callback starts a CacheStatusTask, so cache states are checked again
    // on every start.
    if (!cacheBound)
      bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    
    // Register a BroadcastReceiver for local broadcasts
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
      filter.addAction("com.elrebex.online13.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    
    // This uses whatever service reference is currently held. On the first start that reference is
    // null, so the idle "no track" state is drawn until the connection arrives.
    refreshPlayerUi();
  }

  private int rotation = -1;
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a fresh
    // expansion, and a SAVED status reloads the saved file when it is more than a day old
    // (86400000 ms). Any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.reset();

      PlaylistStatus status = Audio71863_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // Reload if the saved copy is older than a day
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // Persist the playlist if need be
    if (playlistExpandable && !Audio71863_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    // The cache task reads cacheService and audioService in the background, so it is cancelled
    // before both are unbound below.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    if (serviceBound)
    {
      unbindService(playlistConnection);
      // Both flags are cleared so the next onStart binds again.
      serviceBinding = serviceBound = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling these views makes setTrackTitle and the progress runnable look them up again. A null
    // seekBar also ends the progress runnable's once-a-second loop.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override 
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    
    // The item is saved only while a lookup is pending. After a restore, onCreate treats its
    // presence as a reason to reload the playlist at once.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    // If the dialog displaying the description of the current track
    // is visible, save the scroll position
    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    // Save whether we need to start the progress animation when we create
    // the options menu.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle icicle)
  {
    super.onRestoreInstanceState(icicle);
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // This runs on every pause, not just on stop, so the scroll row and current track are on disk
    // even if the process is killed after pausing.
    savePlaylistState();
    
    resumed = false;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  private boolean resumed;  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag is true once a configuration-change instance has been retained, and onPause sets it
    // back to false.
    resumed = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancel the task (if any)
    if (activeTask != null)
    {
      activeTask.cancel(true);
      activeTask = null;
    }
    
    // Clear the reference to the object being displayed
    pendingItem = null;
    
    // Clear the reference to the bound service
    audioService = null;
    
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // showShare is always true in this class, so the share action is shown when there is room.
    if (showShare)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // Save a ref to the refresh menu item so its animation can be
    // started and stopped while the playlist is refreshed.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressStartPending)
        updateRefreshMenu();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // This overload is defined by AndromoActivity and also receives the inflater.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    // Set the appropriate check boxes in the shuffle mode
    // and repeat mode submenus.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu shuffleMenu = menuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode _shuffleMode = getShuffleMode();
        // Every mode other than SEQUENTIAL checks the "on" entry.
        int id = _shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem checkedItem = shuffleMenu.findItem(id);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu repeatMenu = menuItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode _repeatMode = getRepeatMode();

        // OFF, and any mode not listed, checks the "off" entry.
        int id = R.id.repeat_mode_off;
        switch(_repeatMode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
            
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
            
          default:
            break;
        } // switch
        
        MenuItem checkedItem = repeatMenu.findItem(id);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ok = false;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        // The row is scrolled only when the service holds this playlist and has a current index.
        // scrollToPositionWithOffset with 0 puts that row at the top of the list.
        if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
          layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        ok = true;
        break;

      case R.id.refresh:
        // Save the state of the current playlist (if any)
        savePlaylistState();
        
        expandPlaylist();
        
        // Track refresh events
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Refresh", "Audio71863");
        Analytics.trackTrackerEvent("Audio", "Refresh", null);

        ok = true;
        break;

      case R.id.repeat_mode_all:
        // Repeat changes need a playlist. Without one, ok stays false and the item goes to the
        // superclass.
        ok = playlist != null;
        if (ok)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        break;

      case R.id.repeat_mode_off:
        ok = playlist != null;
        if (ok)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        break;

      case R.id.repeat_mode_single:
        ok = playlist != null;
        if (ok)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        break;
        
      case R.id.share:
        String text = "";
        // The service's now-playing text wins because the service may be playing something other
        // than this playlist. The no_track placeholder is not shared as a title. For a stream, its
        // URL is appended after a space, or used alone when there is no title.
        if (audioService != null && audioService.hasTrack())
        {
          // Share what the player is playing, which may be a stream
          // outside this activity's playlist.
          String nowPlaying = audioService.getTrackTitle();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, nowPlaying);
          
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isStream())
          {
            if (text.length() > 0)
              text += " ";
            text += currentItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = getListeningToText(playlist.getCurrent());
        }

        // If nothing could be described, the text shares the app's name instead.
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppNames.getName(this, appThemeColor));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        
        ok = true;
        break;

      // These two cases leave ok false, so super.onOptionsItemSelected also receives the item
      // after the mode is set.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.stop:
        if (audioService != null)
        {
          // The stop request is sent as an intent to the service's own class with the service's
          // own stop action, rather than as a direct call.
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        ok = true;
        break;

      default:
        break;
    } // switch

    if (!ok)
      ok = super.onOptionsItemSelected(item);

    return ok;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio71863_activity_title);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /***********************************************************
   * Action Handlers
   ***********************************************************
   * Handlers for users clicking on a button in the player's
   * control panel, clicking on an item in the playlist, or
   * clicking on an item in the playlist's context menu.
   */
  
  @Override
  public void onClick(View v)
  {
    if (v == null)
      return;
    
    switch(v.getId())
    {
      case R.id.play:
      {
        // Without a connected service a tap does nothing and shows no message. The service is
        // given this playlist before the play intent. The index falls back to 0 when there is no
        // playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0; // no need to restore position
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventPrefix();
          getActivityTitleForAnalytics();
          Analytics.sendEvent("Audio", "Play", "Audio71863");
        }
        break;
      }
      
      case R.id.pause:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // When the service holds this playlist, the service moves to the previous track. Otherwise
        // only the local current index moves and the rows are redrawn, and nothing starts playing.
        if (isPlayingThisPlaylist())
        {
          Intent intentApp = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intentApp);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
        
      case R.id.next:
        // This mirrors prev: with the service holding this playlist, the service advances.
        // Otherwise the playlist advances locally with reason MANUAL.
        if (isPlayingThisPlaylist())
        {
          Intent intentApp = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intentApp);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.indicator_shuffle:
        // The button toggles between the two modes and shows a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
        
      case R.id.indicator_repeat:
        // Each tap moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF.
        Playlist.RepeatMode _repeatMode = getRepeatMode();
        switch(_repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
            
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
            
          default:
            break;
        } // switch()
        break;
    } // switch(v.getId())
  }
  
  @Override
  public void onItemClick(int position)
  {
    // Ignore header clicks
    if (position < 0)
      return;
    
    playTrack(position);

    getEventPrefix();
    getActivityTitleForAnalytics();
    Analytics.sendEvent("Audio", "Play", "Audio71863");
  }
  
  /***********************************************************
   * Context Menu Handlers
   ***********************************************************/
  
  @Override
  public void populateContextMenu(ContextMenu menu, int position)
  {
    // Each entry's item id carries the track position and its group id selects the action: 6 info,
    // 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The info
    // entry is offered only when the item exists.
    if (playlist != null && playlist.hasIndex(position))
    {
      AudioItem item = playlist.get(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone requires telephony. Notification and alarm sounds do not.
      if (ringtoneAllowed && hasPhoneService())
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

      if (shareAllowed)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }
  
  private Toast toast = null;
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the track position, and -1 marks an entry that does not belong to a track.
    int position = item.getItemId();
    
    if (position == -1)
      return super.onContextItemSelected(item);
      
    switch(item.getGroupId())
    {
      default:
        return super.onContextItemSelected(item);
        
      // Groups 1 to 3 follow the same path. Without the system write-settings permission, a dialog
      // explains it first. The group number doubles as the permission request code, which
      // onRequestPermissionsResult maps back to a ringtone type.
      case 1:
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
          {
            startRingtoneFlow(1, position);
          }
          else
          {
            showWriteSettingsDialog(1, position);
          }
        }
        break;

      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings())
          {
            startRingtoneFlow(2, position);
          }
          else
          {
            showWriteSettingsDialog(2, position);
          }
        }
        break;

      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings())
          {
            startRingtoneFlow(3, position);
          }
          else
          {
            showWriteSettingsDialog(3, position);
          }
        }
        break;

      case 4:
      {
        // The message text comes from getListeningToText for the chosen row. A missing playlist or
        // item shows an error toast instead of opening the chooser.
        if (shareAllowed)
        {
          boolean ok = false;
          String error = null;

          Intent intent = null;

          if (playlist != null)
          {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null)
            {
              String message = getListeningToText(audioItem);
              if (message.length() == 0)
                message = getString(R.string.listening_to, AppNames.getName(this, appThemeColor));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
              ok = true;
            }
            else
            {
              error = getString(R.string.error_could_not_get_selected_item);
            }
          }
          else
          {
            error = getString(R.string.error_no_playlist);
          }

          if (ok)
            startActivity(intent);
          else
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }

        break;
      }

      // Play track
      case 14:
      // Groups 14 and 15 both play the track at the position and log the same Play event.
      case 15:
      {
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71863");
        break;
      }

      case 16:
      {
        if (audioService != null && playlist != null)
        {
          // Pause, stop and rewind act only when the service holds this playlist and the row is
          // playable. setPlayOnLoad(false) and startIndex 0 are set before the intent, so a later
          // reload does not restart or seek the track.
          boolean _ok = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position);

          if (_ok)
          {
            audioService.startIndex = 0; // no need to restore position
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }

        break;
      }

      case 17:
      {
        if (audioService != null && playlist != null)
        {
          boolean _ok = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position);
          if (_ok)
          {
            audioService.startIndex = 0; // no need to restore position
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }

        break;
      }

      case 18:
      {
        if (audioService != null && playlist != null)
        {
          // Rewinding the playing track seeks the service to 0. In every case with a bound cache
          // service, the stored progress for the row's URL is reset to 0 as well, and the rows are
          // redrawn whenever either happened.
          boolean _ok = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position);
          if (_ok)
          {
            audioService.startIndex = 0; // no need to restore position
            audioService.setPlayOnLoad(false);
            audioService.seekTo(0);
            _ok = true;

            if (cacheService != null)
              cacheService.setProgress2(playlist.getUrl(position), 0);
          }
          else if (cacheService != null)
          {
            _ok = true;
            cacheService.setProgress2(playlist.getUrl(position), 0);
          }

          if (_ok)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }

      case 19:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.get(position);
          if (audioItem != null)
          {
            // A bound cache service is called directly. Otherwise a DELETE intent starts the
            // service with the URL.
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(audioItem.url);
            }
            else
            {
              Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
        }
        break;
      }

      // Download in background
      case 12:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.get(position);
          // Downloads are offered only for cacheable items that are not live streams. AUTOPLAY
          // false means the file is only cached.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.downloadFile(audioItem.url);
            }
            else
            {
              Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }

        break;
      }

      // Download then automatically start playing the downloaded file 
      case 11:
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.get(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
          {
            // Distinct request codes from IdGenerator keep the play PendingIntent and the nested
            // load PendingIntent from matching each other or older intents with flags 0.
            int playMessageCode = IdGenerator.next();

            Playlist playlistToPlay = playlist;
            String title = audioItem.title;

            Intent playServiceIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
            playServiceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
            playServiceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            if (playlistToPlay != null)
              playServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", playlistToPlay.id);

            playServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71863_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              playServiceIntent.putExtra("com.elrebex.online13.extra.TITLE", title);

            // The play intent carries a PendingIntent that reloads this playlist's JSON file, so
            // whatever runs the play intent can restore the playlist as well.
            Intent loadPlaylistIntent = Audio71863_PlaylistManager.createLoadIntent(this, "Audio71863_playlist.json");
            playServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

            PendingIntent playServicePendingIntent = PendingIntent.getService(this, playMessageCode, playServiceIntent, 0);
            if (playServicePendingIntent != null)
            {
              // The play PendingIntent is handed to the cache service as the autoplay intent for
              // this download, either by direct call or through the AUTOPLAY_INTENT extra.
              if (cacheService != null)
              {
                cacheService.download(audioItem.url, false, true, playServicePendingIntent);
              }
              else
              {
                Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", playServicePendingIntent);
                startService(intent);
              }

              getEventPrefix();
              getActivityTitleForAnalytics();
              Analytics.sendEvent("Audio", "Play", "Audio71863");
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              // When the PendingIntent could not be made, a toast is shown and no download starts.
              return true;
            }
          }
        }

        break;
      }

      // Cancel caching
      case 13:
      {
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.get(position);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.url);
          }
        }
        break;
      }

      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.get(position);
          if (audioItem != null)
          {
            // The info lookup is prepared in onPrepareDialog, which reads pendingItem when the
            // GET_TRACK_INFO dialog is shown.
            audioItem.trackType.isLiveStream();
            pendingItem = audioItem;
            showDialog(DialogId.GET_TRACK_INFO);
          }
        }
        break;
    }

    // Every group handled here reports the selection as consumed, even when the action was not
    // allowed or had no playlist.
    return true;
  }

  /**
   * The type and position are kept in fields because the permission result arrives later in
   * onRequestPermissionsResult. With the rationale flag set, the explanation dialog asks first.
   * Its positive button requests the permission with the stored code, and negative or cancel
   * clears the pending state. Without the rationale, the permission is requested directly with the
   * type as the code.
   */
  private void startRingtoneFlow(int type, int position)
  {
    permissionRequestCode = type;
    permissionRequestTrack = position;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String _message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio71863.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              default:
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
          }
        };

        DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
          }
        };

        showPermissionDialog(_message, _listener, _cancelListener);
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }

    // The storage permission is already granted, so the group type is mapped to its
    // RingtoneManager constant, and the pending state is cleared afterwards.
    switch (type)
    {
      case 1:
        startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startRingtoneService(position, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    permissionRequestCode = -1;
    permissionRequestTrack = -1;
  }

  private void startRingtoneService(int position, int ringtoneType)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external storage, the
    // toast names the requested sound type.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem audioItem = playlist.hasIndex(position) ? playlist.get(position) : null;
        if (audioItem != null)
        {
          // Live streams have no file to copy, so they are refused. A ringtone needs telephony,
          // while notification and alarm sounds are set on any device.
          if (audioItem.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
          {
            // SetRingtoneService gets the item, the playlist's folder and the type. It reports
            // back through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens
            // for.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
          }
          else
          {
            // Ringtones can't be set on a device without a phone
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          // Error: Unable to get audioItem
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      // Error: can't set ringtone without external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the ones used by startRingtoneFlow. A denial, or an empty result array from
    // a cancelled request, does nothing. The pending state is cleared in every case.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    permissionRequestCode = -1;
    permissionRequestTrack = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used by showWriteSettingsDialog. After returning from the system
    // page, the flow restarts only if write access was granted and the pending type and track are
    // still set. startRingtoneFlow then checks the storage permission next.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionRequestTrack != -1)
        {
          startRingtoneFlow(permissionRequestCode, permissionRequestTrack);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The type and position are stored before the dialog so onActivityResult can resume the same
   * request. The positive button opens the system write-settings page for this package, and
   * negative or cancel clears the pending state.
   */
  private void showWriteSettingsDialog(int type, int position)
  {
    permissionRequestCode = type;
    permissionRequestTrack = position;

    String _message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener _listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.elrebex.online13"));
            startActivityForResult(intent, 50);
            break;
          }

          default:
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
      }
    };

    DialogInterface.OnCancelListener _cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
      }
    };

    showPermissionDialog(_message, _listener, _cancelListener);
  }

  /**
   * Both buttons use the same listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, positiveListener)
    .setNegativeButton(android.R.string.cancel, positiveListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M), write-settings access is not a runtime permission, so this always returns
    // true.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  /**
   * A value of -1 in either field means no permission request is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestTrack = -1;

  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Only the three RingtoneManager types have names, so any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means no
    // phone.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  
  /***********************************************************
   * Playlist Methods
   ***********************************************************/
  
  private String getListeningToText(AudioItem audioItem)
  {
    String nowListening = "";
    if (audioItem != null)
    {
      nowListening = audioItem.title;
      if (nowListening != null && nowListening.length() > 0)
      {
        String nowArtist = audioItem.artist;
        String nowAlbum = audioItem.album;
        String year = audioItem.year;
        
        // Dress up the title with artist, album and year when known.
        boolean hasArtist = nowArtist != null && nowArtist.length() > 0;
        boolean hasAlbum = nowAlbum != null && nowAlbum.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          nowListening += " (";
          if (hasArtist)
          {
            nowListening += nowArtist;
            if (hasAlbum)
            {
              nowListening += ", " + nowAlbum;
              if (hasYear)
                nowListening += ", " + year;
            }
            else
            {
              if (hasYear)
                nowListening += ", " + year;
            }
          }
          else
          {
            if (hasAlbum)
            {
              nowListening += nowAlbum;
              if (hasYear)
                nowListening += ", " + year;
            }
            else
              nowListening += year;
          }
          nowListening += ")";
        }
        if (audioItem.isStream())
        {
          if (nowListening.length() > 0)
            nowListening += " ";
          nowListening += audioItem.url;
        }
      }
      else if (audioItem.url != null && audioItem.url.length() > 0)
      {
        nowListening = audioItem.url;
      }
    }
    
    return getString(R.string.listening_to, nowListening);
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is missing or
   * too old, which makes PlaylistManagerReceiver expand the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeInMilliseconds)
  {
    Intent intent = new Intent("com.elrebex.online13.Audio71863.PlaylistManager.action.LOAD", null, this, Audio71863_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71863_playlist.json");
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.elrebex.online13.Audio71863.PlaylistManager.action.SAVE", null, this, Audio71863_PlaylistManager.class);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71863_playlist.json");
    // The playlist is handed to the manager through its static setter before the service starts,
    // since the intent carries only the filename.
    Audio71863_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The enum has no constants. It only groups the int ids given to showDialog, removeDialog and
   * onCreateDialog.
   */
  private enum DialogId
  {
    ;

    static final int GET_TRACK_INFO   = 3;
    static final int TRACK_INFO       = 2;
  }
  
  /**
   * This is the dialog's vertical scroll offset. It is written on state save and reset to 0 when
   * new info arrives, and onPrepareDialog applies it.
   */
  int trackInfoScrollY;

  private static String getEventPrefix()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private String statusText;

  /**
   * A playlist template with the same name, type, id and current modes is placed in the manager
   * before the service starts. The intent passes the four resource array ids to expand and asks
   * for the result to be saved to the JSON file. The spinner starts, and PLAYLIST_EXPANDED or an
   * ERROR broadcast stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.elrebex.online13.Audio71863.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71863_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio71863/playlist_497626_529499_71863";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();

    Audio71863_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71863_track_files);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71863_track_titles);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71863_track_descriptions);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71863_track_types);
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71863_playlist.json");
    intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    updateRefreshMenu();
  }

  /**
   * On the first call this creates the adapter, and later calls only swap its playlist so the list
   * keeps its adapter. The scroll row saved by savePlaylistState is restored. A requested autoplay
   * runs only when the service is stopped, or paused on a different playlist. Example: with the
   * service playing another list, autoPlayTrack is cleared to -1 and nothing starts.
   */
  private void setupAdapter()
  {
    if (recyclerView == null)
      return;

    // If we have an adapter, set the playlist by changing the data.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter
      (
        new PlaylistAdapter
        (
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio71863
        )
      );
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore the previous scroll position
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null)
    {
      int listIndex = sp.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playing = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing)
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean playing = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playing)
        {
          playTrack(0);
        }
      }
      else
        return;
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // This named file holds the shuffle and repeat modes. The scroll row and player state go to
    // getPreferences, a different per-activity file.
    return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null)
    {
      // The stored name is parsed with valueOf, defaulting to SEQUENTIAL. The fallbacks below
      // apply only when no preferences object is returned.
      mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences sp = getPrefs();
    if (sp != null)
    {
      // The default is OFF. The playlist and then the service are asked only when the preferences
      // are unavailable.
      mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private void savePlaylistState()
  {
    if (layoutManager == null)
      return;

    // The first fully visible row is stored, and NO_POSITION (for example an empty list) is stored
    // as 0.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION)
      index = 0;

    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null)
    {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null)
      {
        edit.putInt("listIndex", index);

        // Store the player's state and the current track.
        if (playlist != null)
        {
          edit.putString("playerState", playlist.playbackState.name());
          edit.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        edit.commit();
      }
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // This is true whenever the service holds a playlist matching ours, whether it is playing,
    // paused or stopped.
    boolean playing = audioService != null &&  playlist != null && playlist.matches(audioService.getPlaylist());
    
    return playing;
  }

  private boolean cachedFileExists(String path)
  {
    // The cache service maps the stored file name to a full path. The check is false when that
    // service is not bound or the name is empty.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  private boolean playlistExpandable;
  private boolean autoPlayPending;

  /**
   * These flags gate the context menu entries and the actions behind them. All of them are true in
   * this class.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;

  private boolean showShare = true;

  /**
   * blinkState is flipped by each blinker tick to alternate the time text between visible and
   * invisible.
   */
  private boolean blinkState = false;

  /**
   * The handler is created with the activity on the main thread, so runnables posted from
   * showTrackInfo and onPrepareDialog touch views on that thread.
   */
  private final Handler handler = new Handler();
  
  //**********************************************************
  // Service Connections
  //**********************************************************
  
  private int autoPlayTrack = -1;    // Track to begin playing after service connects
  /**
   * On connect, the UI is redrawn and the time starts blinking if this playlist is paused. A
   * non-empty service playlist that matches ours replaces ours, keeping the service's current
   * index and state. A missing or empty one is given ours. A non-empty playlist that does not
   * match is left playing as it is. Any pending autoplay then starts and is cleared.
   */
  private ServiceConnection playlistConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;

      refreshPlayerUi();
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkHandler != null)
          blinkHandler.start();
      }

      // See if we need to reset the service's playlist with our playlist
      if (playlist != null && audioService != null)
      {
        Playlist _playlist = audioService.getPlaylist();

        if (_playlist != null && _playlist.size() != 0)
        {
          if (playlist.matches(_playlist))
          {
            // Use the service's copy of this playlist.
            playlist = _playlist;
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(_playlist);
          }
        }
        else
        {
          // The service has no playlist yet; give it ours.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPlayOnLoad(false);
        }

        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the bound flag is cleared. The service reference stays until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder)
    {
      // The binder exposes the service through serviceRef. The cache file is selected, and the
      // activity's own cache file is merged into it, before the status task starts reading items.
      cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio71863_cache.dat");
      cacheTask = new CacheStatusTask();
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      trackInfoTaskRef = null;
    }
  };

  private AudioCache trackInfoTaskRef;

  
  /***********************************************************
   * Service variables and methods
   ***********************************************************/
  
  private LocalBroadcastManager broadcastManager;
  
  private AudioCacheService cacheService;

  /**
   * Whether the activity is bound to the audio player service.
   * This will be true between onStart and onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;

  /**
   * Whether the activity is bound to the audio cache service.
   */
  private boolean cacheBound;
  
  /**
   * The text view is looked up only while the cached field is null.
   */
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }
  
  private void setTrackTitle(String text)
  {
    // statusText keeps the last title so it is saved in the bundle and compared with the no_track
    // placeholder elsewhere.
    statusText = text;
    
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(text);
  }
  
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      // The local current index is set even when nothing can be played, so the list's highlight
      // still moves.
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null)
    {
      // Playback starts only when the adapter has an item at the position and the service is
      // connected. The playlist is handed over first and the play intent then names the index.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0; // no need to restore position
      audioService.setPlayOnLoad(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
      startService(intent);
      // Nulling titleView makes the next refreshPlayerUi take the title from the service instead
      // of keeping the old one.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        // If the service is not bound, the play intent itself is used to bind, and refreshPlayerUi
        // runs from onServiceConnected instead.
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerUi();
      }
    }
  }

  private void updateRefreshMenu()
  {
    if (refreshItem != null)
    {
      // Expanding the refresh item's action view shows its progress view until
      // stopRefreshAnimation collapses it.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressStartPending = false;
    }
    else
    {
      // Start the animation once the menu item exists
      progressStartPending = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressStartPending = false;
  }
  
  /**
   * When the service does not hold this playlist, everything is reset to zero and "no track",
   * blinking stops and the rows are redrawn. Otherwise the seek bar gets the track's duration and
   * position, and the title is taken from the service if the view was reset or shows the
   * placeholder. While playing, progressRunnable is scheduled one second later.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);  
    
    if (seekBar == null)
      return;

    boolean playing = audioService != null && isPlayingThisPlaylist();
    
    if (!playing)
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      
      return;
    }
    
    seekBar.setEnabled(true);

    if (audioService.hasTrack())
    {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);
      if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        setTrackTitle(audioService.getTrackTitle());
      
      int position = audioService.getPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      duration = audioService.getDuration();
      setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
      
      if (audioService.isPlaying())
        seekBar.postDelayed(progressRunnable, 1000);
    }
    else
    {
      seekBar.setProgress(0);
    }
    
    // A new listener is set on every refresh. User drags seek the service only when it holds this
    // playlist, but the time text follows the drag in either case.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        if (fromUser && audioService != null)
        {
          if (isPlayingThisPlaylist())
            audioService.seekTo(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }
      
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    
    updatePlayPauseButtons(audioService.isPlaying());    
  } // refreshPlayerUi()
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only when playback is of this playlist, and exactly one of the two
    // buttons is visible.
    playing = playing && isPlayingThisPlaylist();
    
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  
  private void stopBlink()
  {
    // Visibility is restored because the blinker may have stopped while the time text was
    // invisible.
    if (blinkHandler != null && currentTimeView != null)
    {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);      
    }
  }
  
  /**
   * Updates the seek bar and the elapsed time once a second
   * while the track is playing.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService == null)
        return;

      if (seekBar != null)
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };
  
  /***********************************************************
   * Broadcast receiver stuff
   ***********************************************************/
  
  private AudioServiceReceiver audioReceiver;
  
  /**
   * Receives the state, position, text and error broadcasts
   * of the audio service.
   */
  public class AudioServiceReceiver 
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service holds this playlist, so another list's playback
      // leaves this screen's controls alone.
      if (!isPlayingThisPlaylist())
        return;

      if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action))
      {
        String value = intent.getStringExtra("com.elrebex.online13.extra.STATE");
        intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

        switch(state)
        {
          // The pause button shows already while preparing, and the time resets to 0:00 before the
          // first position arrives.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getTrackTitle());
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          }

          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // On stop, a real title is cleared to an empty text, but the no_track placeholder is
            // left in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;

          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinkHandler != null)
              blinkHandler.start();
            break;
          }

          default:
            break;
        } // switch()

        // The rows are redrawn after every state change because row appearance depends on the
        // playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder. While the player is stopped and showing a
        // real title, new text is blanked so the stopped state stays without a title.
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          // Keep the title cleared while the player is stopped.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }

        setTrackTitle(nowPlaying);        
      }
      else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.elrebex.online13.broadcast.ERROR".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
        if (nowPlaying != null)
          setTrackTitle(nowPlaying);
      }
    } // onReceive()
  }
  
  public class AudioCacheServiceReceiver 
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Handles the manager's results. The loaded or expanded playlist becomes ours with the saved
   * modes applied, is synced with the service and adapter, and the indicators are redrawn.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // fromService is computed before the playlist is replaced. It is true when the service has
        // no playlist or holds one matching the old list, and then the new list is handed to it
        // below.
        boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode _repeatMode = getRepeatMode();
        Playlist.ShuffleMode _shuffleMode = getShuffleMode();

        Playlist loaded = Audio71863_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = _repeatMode;
          playlist.shuffleMode = _shuffleMode;
          syncPlaylist();
          setupAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved straight back through the manager.
          savePlaylist();
          if (fromService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkHandler != null)
              blinkHandler.start();
          }
        } // loaded != null
      }
      else if ("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy exists, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // This follows the same steps as a load, without the extra save, because the expand
        // request already asked the manager to save.
        boolean fromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode _repeatMode = getRepeatMode();
        Playlist.ShuffleMode _shuffleMode = getShuffleMode();

        Playlist expanded = Audio71863_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = _repeatMode;
          playlist.shuffleMode = _shuffleMode;
          syncPlaylist();
          setupAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (fromService)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        } // expanded != null

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if ("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.elrebex.online13.Audio71863.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Get the status code
        String status = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Only an expansion error stops the spinner. Save and load errors are ignored here.
          PlaylistStatus ps = PlaylistStatus.valueOf(status);
          switch(ps)
          {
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
    } // onReceive()
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action))
      {
      }
    } // onReceive()
  }

  /**
   * The lookup state is cleared at once, and the UI work is posted to the main-thread handler.
   * That work removes the progress dialog, fills the dialog fields and shows TRACK_INFO. The
   * pendingItem parameter shadows the field, so the field is cleared through Audio71863.this.
   */
  void showTrackInfo(final AudioItem pendingItem, final StreamMetadata metadata)
  {
    activeTask = null;
    Audio71863.this.pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() 
      {
        @Override public void run() 
        { 
          removeDialog(DialogId.GET_TRACK_INFO);

          // empty() is compared by identity. Passing that shared value, as onPrepareDialog does
          // for an already-checked URL, shows the title alone with no stream statistics.
          if (metadata != null && metadata != StreamMetadata.empty())
          {
            String nl = System.getProperty("line.separator");

            String s;

            if (metadata.getTitle().length() > 0)
            {
              // Example: item title T and stream title M give T, two line separators, then M.
              trackInfoTitle = pendingItem.title + nl + nl + metadata.getTitle();
            }
            else
            {
              trackInfoTitle = pendingItem.title;
            }

            // A non-zero online value selects the online status text, and each statistic follows
            // on its own line.
            s = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
            s += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
            s += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
            s += getString(R.string.metadata_bitrate, metadata.bitrate);

            trackInfoShoutcast = s;
          }
          else
          {
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }

          // The blank artist, album and year fields make onPrepareDialog hide their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DialogId.TRACK_INFO);

          if (isNewHtml(pendingItem.url))
            Analytics.trackTrackerEvent("Audio", "Show Track Info", "Valid 7.html");
          else
            Analytics.trackTrackerEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      });
    }
  }

  private View trackInfoView;
  /**
   * The dialog's texts are kept in fields and in the bundle, so the dialog can be filled again
   * after recreation without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * This is the item whose info is being fetched. It is saved as "GettingTrackInfo" so the lookup
   * can restart after recreation.
   */
  AudioItem pendingItem;
  TrackInfoTask activeTask;

  /**
   * Ends the lookup: a state save after this no longer records one in progress.
   */
  void resetTrackInfo()
  {
    activeTask = null;
    pendingItem = null;
  }

  /**
   * New track info shows from the top of the dialog.
   */
  void refreshTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog of an earlier track, so showDialog builds it again.
   */
  void prepareTrackInfoDialog()
  {
    removeDialog(DialogId.TRACK_INFO);
  }

  /**
   * volatile makes a write on any thread visible to later reads on the main thread in isNewHtml.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;


  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    Dialog dialog;

    switch(dialogId)
    {
      case DialogId.TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setView(trackInfoView)
        .setPositiveButton
        (android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // Closing the dialog by either button or cancel clears the flag, so it is not
              // reopened after recreation.
              showingTrackInfo = false;
            }
          }
        )
        .setOnCancelListener
        (
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }
        )
        .create();
        break;

      case DialogId.GET_TRACK_INFO:
        ProgressDialog _dialog = new ProgressDialog(this);
        _dialog.setMessage(getString(R.string.getting_track_info));
        _dialog.setIndeterminate(true);
        _dialog.setOnCancelListener
        (
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Cancelling stops the running lookup and removes the dialog, so the next showDialog
              // builds a new one and onPrepareDialog starts a fresh lookup.
              if (activeTask != null)
              {
                activeTask.cancel(true);
                activeTask = null;
                pendingItem = null;
                removeDialog(DialogId.GET_TRACK_INFO);
              }
            }
          }
        );
        dialog = _dialog;
        break;

      default:
        dialog = super.onCreateDialog(dialogId);
    }

    return dialog;
  }

  private boolean isNewHtml(String url)
  {
    // A null URL is never new. Otherwise a URL is new unless it equals lastBadHtml.
    return url != null && (lastBadHtml == null || !url.equals(lastBadHtml));
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    switch(dialogId)
    {
      // Each optional section, with its heading and line, is shown only when its text is
      // non-empty. An empty title shows the track_has_no_title text instead.
      case DialogId.TRACK_INFO:

        if (!showingTrackInfo || trackInfoView == null)
          return;

        // Update the UI with the saved values
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            textView.setText(trackInfoTitle);
          else
            textView.setText(getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Restore the saved scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the new text has been laid out. An immediate
              // scrollTo could be clamped to the old content height.
              scrollView.post
              (
                new Runnable() 
                { 
                  @Override public void run() 
                  { 
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                }
              );
            }
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        break;

      // onPrepareDialog runs on every showDialog, so each showing starts a new lookup for
      // pendingItem.
      case DialogId.GET_TRACK_INFO:
      {
        final AudioItem item = pendingItem;
        if (item != null)
        {
          // For live streams, only a new URL starts a MetadataTask. A URL equal to lastBadHtml
          // skips the network and shows the title with empty metadata.
          if (item.trackType.isLiveStream())
          {
            if (isNewHtml(item.url))
            {
              pendingItem = item;
              MetadataTask metadataTask = new MetadataTask(new Audio71863_StreamInfoListener(this, item));
              activeTask = metadataTask;
              metadataTask.execute(item.url);
            }
            else
            {
              showTrackInfo(item, StreamMetadata.empty());
            }
            return;
          }

          pendingItem = item;
          TrackInfoCallback listener = new Audio71863_TrackInfoListener(this, item);
          if (item.isLocal())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            activeTask = assetTask;

            try
            {
              String filename = item.url;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "audio" with url "a.mp3" gives "audio/a.mp3". A null or empty
              // folder uses "a.mp3" alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

              assetTask.execute(getAssets().openFd(path));
              return;
            }
            catch(IOException x)
            {
              // If the asset cannot be opened, the lookup state is cleared and the fallback
              // runnable is posted with the item instead.
              x.printStackTrace();
              activeTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Audio71863_TrackInfoFallback(this, item));
              }
              return;
            }
          }

          // Items that are neither live streams nor local assets are read by URL with a
          // StreamInfoTask.
          StreamInfoTask streamTask = new StreamInfoTask(listener);
          activeTask = streamTask;
          streamTask.execute(item.url);
        }
        else
        {
          if (handler != null)
          {
            handler.post(new Audio71863_TrackInfoFailure(this));
          }
          Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      }
    } // switch(dialogId)
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (toggle != null)
    {
      int color;
      // SHUFFLE gets normalColor. SEQUENTIAL, and any other mode, get accentColor.
      switch (mode)
      {
        case SEQUENTIAL:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;

        case SHUFFLE:
          color = normalColor;
          break;

        default:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          toggle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      } // switch(mode)

      toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The mode is applied to our playlist, and a switch to SHUFFLE reshuffles it. The service's
   * playlist gets the same mode, but is shuffled only when containsAll says it does not hold all
   * our items. The mode is stored under PLAYLIST_MODE for every playlist built later.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist _playlist = audioService != null ? audioService.getPlaylist() : null;
    if (_playlist != null)
    {
      _playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !_playlist.containsAll(playlist)))
        _playlist.shuffle();
    }

    updateShuffleIndicator(mode);

    SharedPreferences sp = getPrefs();
    if (sp != null)
    {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);

    if (toggle != null)
    {
      int color;

      // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with normalColor, and
      // OFF with accentColor.
      switch(mode)
      {
        case OFF:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;

        case ONE_TRACK:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = normalColor;
          break;

        case ALL_TRACKS:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          toggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = normalColor;
          break;

        default:
          toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          toggle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      } // switch()

      toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is told first so playback follows the new mode at once. Then the local playlist,
   * the indicator and the REPEAT_MODE preference are updated.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences sp = getPrefs();
    if (sp != null)
    {
      SharedPreferences.Editor edit = sp.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void showToast(String message)
  {
    if (message == null || message.length() <= 0)
      return;

    // One Toast is reused, so quick repeated toggles replace its text rather than queueing several
    // toasts.
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Reconciles a newly loaded playlist with the service's copy before handing it to the service. A
   * different service list that does not match ours returns early, so the service keeps it. For a
   * matching list, the current track is found by the service's index, or else by looking up its
   * current item in our list by item and then by URL. The playback state is copied over.
   */
  private void syncPlaylist()
  {
    if (audioService == null || playlist == null)
      return;

    Playlist _playlist = audioService.getPlaylist();

    if (_playlist != null)
    {
      Playlist.checkState();

      // See if the service's playlist is in sync with
      // the playlist that was just loaded.
      if (!_playlist.isSameList(playlist))
      {
        if (!_playlist.matches(playlist))
          return;

        int index = _playlist.getCurrentIndex();

        // The service's own index is kept only when it still points at the item being played.
        // Otherwise the index is searched in our list.
        if (index == -1 || !AudioItem.isSameTrack(_playlist.get(index), audioService.getCurrentItem()))
        {
          AudioItem item = audioService.getCurrentItem();
          if (item != null)
          {
            index = playlist.indexOf(item);
            if (index == -1)
              index = playlist.indexOfUrl(item.url);
          }
          else
          {
            index = -1;
          }
        }

        // An index of -1, or one out of range, leaves our current index unchanged.
        if (playlist.hasIndex(index))
          playlist.setCurrentIndex(index);
      }
      playlist.playbackState = audioService.getState();
    }

    audioService.setPlaylist(playlist);
    audioService.startIndex = 0; // no need to restore position
  }
  
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;

  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;

  // Blinks the elapsed time while the player is paused
  private Blinker blinkHandler = new Blinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  
  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  private CacheStatusTask cacheTask;

  /**
   * STREAM is only the value before onStart reads the player type preference.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * The playlist may be replaced by the service's copy on connect, or by the manager's copy after
   * a load or expansion.
   */
  protected Playlist playlist;

  /**
   * Brings the cache status of the playlist's items in line with
   * the cached files and the player's state.
   */
  final class CacheStatusTask
    extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Runs off the main thread. The downloaded flag is cleared when storage is missing or the file
     * is gone, and a DOWNLOADED state without the flag is set to downloaded or reset to NONE.
     * Queued items start downloading when caching is allowed. Rows that are not the current track
     * of this playlist lose PLAYING or STREAMING and become STOPPED. The loop stops early once the
     * task is cancelled.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean changed = false;
      if (playlist != null && cacheService != null)
      {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.isCachingAllowed();
        if (audioService != null)
        {
          boolean playingThis = playlist.matches(audioService.getPlaylist());
          AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = playlist.get(i);
            if (item == null)
              continue;

            String url = item.url;
            boolean isCurrent = item.isSameTrack(current);
            if (cacheService.isInCache(url))
            {
              CacheItem cacheItem = cacheService.getItem(url);
              if (cacheItem.downloaded)
              {
                if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
                {
                  cacheService.setDownloaded(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                  cacheService.setDownloaded(url, true);
                else
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                changed = true;
              }

              CacheItem.CacheState status = cacheItem.state;
              if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable() && !item.trackType.isLiveStream())
                  cacheService.downloadFile(item.url);
              }
              else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
              {
                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track gets STREAMING, PLAYING or PAUSED from the service's state. When
            // it is neither playing nor paused, its status is left as it was.
            if (playingThis && isCurrent)
            {
              CacheItem.CacheState newStatus;
              if (audioService.isPlaying())
              {
                newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              }
              else
              {
                if (!audioService.isPaused())
                  continue;
                newStatus = CacheItem.CacheState.PAUSED;
              }
              cacheService.setStatus(url, newStatus);
              changed = true;
            }
          }
        }
        else
        {
          // Without a connected service, only file presence is reconciled. Playback and queue
          // states are not touched.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = playlist.get(i);
            if (item == null)
              continue;

            String url = item.url;
            if (cacheService.isInCache(url))
            {
              CacheItem cacheItem = cacheService.getItem(url);
              if (cacheItem.downloaded)
              {
                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                  continue;
                cacheService.setDownloaded(url, false);
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (storageAvailable && cachedFileExists(cacheItem.fileName))
                  cacheService.setDownloaded(url, true);
                else
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Boolean changed)
    {
      // The rows are redrawn only when a status changed and the task was not cancelled.
      if (!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

} // class Audio71863
