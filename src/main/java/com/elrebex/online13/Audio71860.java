package com.elrebex.online13;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and refreshRecyclerView passes
 * it to PlaylistAdapter as the track-click and track-menu listener, so row taps arrive in
 * onItemClick and row menus are built in populateContextMenu.
 */
public class Audio71860
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Group ids of the row context menu: the group picks the action in onContextItemSelected and
     * the item id carries the track position. The ringtone, notification and alarm groups are also
     * reused as permission request codes, so onRequestPermissionsResult can tell which sound type
     * to set.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_TRACK_INFO = 6;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
     * side only would silently lose that value after recreation.
     */
    private final static String GET_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private final static String STATUS_TEXT_KEY = "StatusText";

    private static boolean enabledFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate replaces it with AppNames.getAppNameId(this), and the share
     * fallbacks pass it to AppNames.getName.
     */
    int accentColor = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is created; it is also saved across recreation.
     */
    private boolean refreshProgressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
     * built through the playlist manager.
     */
    private boolean refreshActionNeeded;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCache playbackSession;
    /**
     * When true and no auto-play track is pending, track 0 is started once the service connects or
     * the list refreshes; it is cleared after that single use.
     */
    private boolean resumeFromStart;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources need the playlist manager to expand them; it selects loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Toggled by the blinker runnable so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkState = false;

    /**
     * The menu group and track position wait here while the write-settings screen or a permission
     * dialog is open, because those answers arrive in later callbacks; -1 in either means nothing
     * is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Tint colors for the control bar: applyThemeColors, called from onCreate, replaces both, and
     * the shuffle and repeat icons use primaryColor for an active mode and secondaryColor for an
     * inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Content of the track info dialog: filled by showTrackInfo, shown by onPrepareDialog and
     * saved in the bundle so an open dialog survives recreation with the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value saved in the bundle makes onCreate treat
     * a lookup as still in progress, and it is cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml: for a live stream whose URL equals it, the metadata fetch is
     * skipped and empty metadata is shown. volatile makes a value written on another thread
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved in the bundle and reapplied when the
     * dialog is prepared; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other code
     * compares it with the no_track string to decide whether to overwrite or clear the title.
     */
    private String statusText;
    /**
     * Switches for the row menu entries and the share item of the options menu; each entry is
     * added or handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Loaded from PodcastPreferences in onStart; the intents built here send a player type of 0
     * whatever this holds.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult to continue a
     * pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_ID = 50;

    /**
     * One reused Toast: showToast changes its text and shows it again, so a quick second message
     * replaces the first instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once, by onServiceConnected or refreshRecyclerView, whichever has a playlist and service
     * first.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * lookup callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the legacy showDialog / onCreateDialog / onPrepareDialog mechanism: one progress
     * dialog while info is fetched, one dialog that shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Connection to AudioService: on connect it syncs the UI and the playlist with the service and
     * runs any pending auto-play, because playTrack needs audioService set.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the later steps check audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the bar show the service's current track, position and
            // buttons before any playlist change.
            refreshPlaybackUi();
            // A service that is already paused on this playlist resumes the blinking time display
            // that the Paused broadcast would otherwise start.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty list that matches ours, its instance is
            // adopted so current index and playback state agree; otherwise our list is handed to
            // the service. setPlayOnLoad(false) keeps either choice from starting playback by
            // itself.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An auto-play request from the intent wins over resumeFromStart; both are cleared
                // so a later reconnection does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFromStart = false;
                } else if (resumeFromStart) {
                    playTrack(0);
                    resumeFromStart = false;
                }
            }

            // The icons are redrawn from the persisted modes, which getShuffleMode and
            // getRepeatMode read from preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value, so code that
            // checks it for null still sees the old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it selects the cache file, merges this
     * activity's separate cache file into it and then starts CacheUpdateTask to reconcile cache
     * entries with files on disk and with playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The file is selected before the merge and before CacheUpdateTask runs, so both work
            // on audio_cache.dat.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71860_cache.dat");

            // A fresh task per connection; owner is set before execute because doInBackground
            // reads the playlist and both services through it. onStop cancels it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = Audio71860.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // playbackSession is cleared together with the cache binding so no cache-backed
            // session outlives the service.
            playbackSession = null;
        }
    };

    /**
     * Flashes the current time while paused: each run flips the view's visibility and blinkState.
     * It is started on a Paused state and stopped by stopBlinking, which also leaves the view
     * visible.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Polls the service once a second for the position and mirrors it in the seek bar and time
     * text; a position of -1 shows "0:00". It reposts itself only while isPlaying is true, so the
     * loop ends by itself on pause or stop and refreshPlaybackUi restarts it.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event": "Audio" lowercased to "audio" plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
     * ignored; any other position starts that track and sends a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.sendEvent("Audio", "Play", "Audio71860");
    }

    /**
     * Builds the long-press menu for one row: every entry uses the row position as item id and its
     * action as group, which onContextItemSelected decodes. The info entry appears only for an
     * existing item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(CONTEXT_MENU_GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71860_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent screen can be reached, passing
        // "material" as its argument.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen: if writing is now allowed, the saved ringtone
     * action moves on to the storage permission step; if not, the pending action is dropped. The
     * result also goes to the superclass in both cases.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_ID) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the whole list to the service and asks it to play the
     * list's current index (0 without a list); pause and stop just forward the action. Previous
     * and next go to the service when it is playing this list, and otherwise only move this list's
     * cursor and redraw the rows, with a toast when there is no list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.sendEvent("Audio", "Play", "Audio71860");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
            }
        }
    }

    /**
     * The item id is the row position set by populateContextMenu; an id of -1 marks an item this
     * screen did not add and goes to the superclass. Every recognised group returns true even when
     * its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        Intent intent = null;

        switch (group) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
            case CONTEXT_MENU_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Setting a sound can need two permissions: on API 23+ write-settings first (through
            // the system screen if missing), then storage through ensureStoragePermission, which
            // finally starts SetRingtoneService. The notification and alarm groups follow the same
            // chain.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                return true;

            // Shares a text/plain message built from the selected item; an empty text falls back
            // to "listening to" with the app name. Missing item or list shows a toast and nothing
            // is sent.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null) {
                            String msg = buildListeningText(item2);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download-then-play: builds a PendingIntent that asks AudioService to play this
            // position with the playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the playlist JSON, and gives it to the cache service to fire after the
            // download. Live streams and non-cacheable items are skipped.
            case 11:
            {
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, an equal intent under a reused code would return the older
                        // PendingIntent carrying its old extras, such as another track index.
                        int requestCode = IdGenerator.next();

                        Playlist saveList = playlist;

                        String trackTitle = item2.title;

                        intent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
                        intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

                        if (saveList != null) {
                            intent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", saveList.id);
                        }

                        intent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71860_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.elrebex.online13.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio71860_PlaylistManager.createLoadIntent(this, "Audio71860_playlist.json");
                        intent.putExtra(
                                "com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a PendingIntent the download would have nothing to start
                        // afterwards, so the action stops with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent to the service with AUTOPLAY set, so it
                        // also works before the binding completes.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                            downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Audio", "Play", "Audio71860");
                    }
                }
                return true;
            }

            // Download only: the same cacheable, non-live check as above, through the bound
            // service or else a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.url);
                            return true;
                        }
                        intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                        intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                return true;

            // Both groups play the selected track, the same as tapping the row.
            case 14: // fall through
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71860");
                return true;

            // Pauses only when the service holds this list and the position is playable, so a menu
            // on this screen cannot pause a list started elsewhere; group 17 below applies the
            // same guard to stop.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Rewind: when this list is playing, the service seeks to 0 and the cached progress of
            // the URL is zeroed; otherwise only the cached progress is zeroed, if the cache
            // service is bound. The rows are redrawn only if something changed.
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file of the track, directly through the bound service or else
            // with a DELETE intent.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                            return true;
                        }
                        final Intent intent2 = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                        startService(intent2);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, builds the list view,
     * restores saved dialog and refresh state, reads the auto-play request and then starts
     * loading, or directly builds, the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71860_activity_title);

        // The controls live in a ViewStub inflated here; View.NO_ID keeps the id defined in the
        // inflated layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are looked up once and cached in fields, because
        // updatePlayPauseButtons toggles their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this view is used without a null check here and
        // in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppNames.getAppNameId(this);
        }

        boolean dialogShouldBeRestored;

        // An open info dialog or a saved pendingItem both mean a dialog must come back, which
        // later makes the playlist load ignore its one-day age limit.
        if (savedInstanceState != null) {
            dialogShouldBeRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = dialogShouldBeRestored;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GET_TRACK_INFO_KEY);
            if (pendingItem != null) {
                dialogShouldBeRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            // The saved status text is shown again so the title bar does not go blank until the
            // service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            dialogShouldBeRestored = false;
        }

        // AutoPlayTrack selects a track to start once the service connects; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeFromStart = false;

        // When the playlist manager is idle: an expandable list is loaded from its JSON file with
        // a maximum age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when a dialog is being
        // restored; a list that needs no expansion is built straight from the resource arrays and
        // shown.
        if (!Audio71860_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio71860_track_types,
                            R.array.Audio71860_track_files
                    );

            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(!showingTrackInfo && !dialogShouldBeRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create playlist with existing data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this
                );

                // The key, type, modes and id match those set in expandPlaylist, so lists built
                // either way describe the same playlist.
                expander.key = "Audio71860/playlist_497626_529499_71860";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio71860_track_files,
                        R.array.Audio71860_track_titles,
                        R.array.Audio71860_track_descriptions,
                        R.array.Audio71860_track_types
                );

                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();

                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshRecyclerView();
            }
        } else {
            // The manager is already loading or expanding: a fresh start works out whether the
            // list is expandable, while a recreated activity keeps the flags from the bundle; a
            // running expansion shows the refresh progress again.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio71860_track_types,
                                R.array.Audio71860_track_files
                        );
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio71860_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the JSON playlist, passing maxAge as its age limit; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elrebex.online13.Audio71860.PlaylistManager.action.LOAD", null, this, Audio71860_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71860_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the two dialogs. The info dialog's view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll position; OK or cancel clears
     * showingTrackInfo so it is not restored. Cancelling the progress dialog stops the lookup and
     * removes the dialog so the next showDialog builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when refreshActionNeeded, and a progress that was requested before the menu
     * existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A lookup still running is cancelled so its callback cannot show a dialog on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * SEQUENTIAL sets the default shuffle icon in the inactive secondary tint; SHUFFLE keeps the
     * current drawable and uses the active primary tint; any other mode falls back to the inactive
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint;
            Drawable drawable;

            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    tint = secondaryColor;
                    break;

                case SHUFFLE:
                    tint = primaryColor;
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the icon and the stored
     * preference. The service list is reshuffled only when there is no local list or it lacks some
     * local tracks, which avoids shuffling a second time a list that can be the same object as
     * playlist after onServiceConnected adopted it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.containsAll(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // commit() writes synchronously; getShuffleMode reads PLAYLIST_MODE first, so the stored
        // value decides the mode the next time it is asked.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat drawable and tint: OFF uses the plain icon with the inactive tint,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both with the active primary
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;
            Drawable drawable;

            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    tint = secondaryColor;
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    tint = primaryColor;
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service first, then the local list, the icon and the REPEAT_MODE
     * preference, which getRepeatMode reads back first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Options menu actions; an item that is not handled here, or that sets result to false, is
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Scrolls so the service's current track is the top row; without this list playing or
            // without a current index it shows a toast instead.
            case R.id.goto_current_track:
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(Audio71860.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            case R.id.refresh:
            {
                // The scroll position and playback state are saved before the list is rebuilt, so
                // refreshRecyclerView can scroll back afterwards.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.sendEvent("Audio", "Refresh", "Audio71860");
                Analytics.trackTrackerEvent("Audio", "Refresh", null);
                result = true;
                break;
            }

            // The repeat items work only with a loaded playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            // Share message: from the service, the track title unless it is empty or the no_track
            // string, followed by the URL for streams; without a service track, the local list's
            // current item through buildListeningText; and if still empty, "listening to" with the
            // app name.
            case R.id.share:
            {
                String msg = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrent());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                result = true;
                break;
            }

            // The shuffle items report false so the superclass still sees them after the mode is
            // changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            default:
                result = false;
                break;
        }

        if (result) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Saves the scroll position and playback state on every pause, so they are on disk whenever
     * the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the dialogs just before they are shown. For DIALOG_TRACK_INFO each optional section's
     * heading, divider and text become visible only when its value is non-empty and GONE
     * otherwise, so empty sections take no space.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling now would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the info lookup for pendingItem. Live streams fetch stream metadata unless
            // their URL equals lastBadHtml, in which case empty metadata is shown at once. Other
            // tracks read a local asset or probe the URL; each task reports through a callback
            // that ends in showTrackInfo or an error runnable.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem getTrackInfoItem = pendingItem;
                if (getTrackInfoItem != null) {
                    if (getTrackInfoItem.trackType.isLiveStream()) {
                        if (isNewHtml(getTrackInfoItem.url)) {
                            pendingItem = getTrackInfoItem;

                            MetadataTask metadataTask = new MetadataTask(new TrackAudioListener(this, getTrackInfoItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{getTrackInfoItem.url});
                            return;
                        }
                        showTrackInfo(getTrackInfoItem, StreamMetadata.empty());
                        return;
                    }

                    // Meta data
                    pendingItem = getTrackInfoItem;

                    final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, getTrackInfoItem);

                    if (getTrackInfoItem.isLocal()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetName = getTrackInfoItem.url;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "music" and url "a.mp3" give
                            // "music/a.mp3"; a null or empty folder leaves just "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, getTrackInfoItem));
                            }
                            return;
                        }
                    }

                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{getTrackInfoItem.url});
                    return;
                }

                // Reached when no pending item exists, for example if the progress dialog is shown
                // again with nothing to look up; the error is posted and recorded as an analytics
                // event.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatModeSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group from ensureStoragePermission; on a grant the
     * matching sound type is set for pendingTrackIndex. Pending values are cleared after any
     * result, including denials and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to the screen: an EXPANDED manager status re-runs the expansion, SAVED
        // reloads the file with a one-day age limit, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus status = Audio71860_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, because onCreate treats its presence as a lookup in
     * progress. The scroll position is read from the live dialog only while it is showing;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GET_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressRunning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reconciles the cache entries of every playlist track on a background thread: download flags
     * are checked against files on disk, queued items start downloading on Wi-Fi, stale PLAYING or
     * STREAMING marks are cleared and the running track gets the service's real state. It returns
     * whether anything changed so onPostExecute can redraw the rows; owner is set before execute
     * and onStop cancels it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio71860 owner;

        @Override
        protected final Object doInBackground(Object[] vars) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;

            if (ownerPlaylist != null && owner.audioCacheService != null) {
                final boolean isWifi = NetworkState.isWifiAvailable();

                if (owner.audioService != null) {
                    // When the service plays a different list, runningItem is an empty item, so
                    // isSameTrack fails for every row and no row is marked as running.
                    boolean controllingPlayback = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem runningItem = controllingPlayback ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked once per track, so onStop ends the loop between
                        // items, not in the middle of one.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isRunningItem = item.isSameTrack(runningItem);

                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // The file counts as present only with a non-empty file name
                                    // and a file at the cache path.
                                    boolean fileExists = owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only on Wi-Fi, and never for live
                                // streams or non-cacheable items.
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!controllingPlayback || !isRunningItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The running track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (controllingPlayback && isRunningItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the download flags and files are
                    // reconciled; playback states are left untouched.
                    final int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String uri = item.url;
                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object vars) {
            // A cancelled task or one that changed nothing does not touch the list.
            final boolean refresh = ((Boolean) vars).booleanValue();
            if (!isCancelled() && refresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet the request is remembered in
     * refreshProgressRunning, and onCreateOptionsMenu calls this again once the item exists;
     * otherwise the item's action view is expanded and the flag cleared.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            refreshProgressRunning = true;
            return;
        }

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshProgressRunning = false;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRunning = false;
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service holds
     * another list object that does not match the new one, nothing changes. Otherwise the current
     * index is taken from the service list when that index still points at the track being played,
     * or else looked up in the new list by item and then by URL; -1 when nothing is playing.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.isSameList(playlist)) {
                    if (!svcPlaylist.matches(newList)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // Example: the service list's index is -1 while it plays track X, and X sits
                    // at position 5 in the new list, so the new list's current index becomes 5.
                    if (trackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.get(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newList.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUrl(track.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.hasIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list also takes over the service's playback state before the service
                // receives it.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the current one,
     * keeping the stored shuffle and repeat modes, and is synced into the service; a list that
     * could not be loaded is expanded instead, and errors stop the refresh progress where that
     * applies.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = true;

                // playlistChanged stays true only when the service is bound and its list is null
                // or matches the list shown before the update; a service playing another list
                // keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistChanged = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio71860_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back through the manager; the expanded branch
                    // below skips this because expandPlaylist already asked the manager to save
                    // after expanding.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The bar and blinking are resynced because the list object the service and UI
                    // compare against has just changed.
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistChanged = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio71860_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action is needed
            } else if ("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string.
                String statusValue = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            // No corrective action yet
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles AudioService broadcasts, but only while the service plays this screen's list, so
     * another list's playback does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title with the pause button and zero time; Stopped
                // resets the bar and clears the title unless it already reads no_track; Playing
                // runs a full refresh, which also restarts position polling; Paused shows the play
                // button and starts the blinking time.
                switch (state) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The rows are redrawn after any state change so the playing or paused mark moves
                // to the right track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a stopped service blanks the title instead, unless
                // it already reads no_track.
                String trackTitle = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // A stopped service clears the title unless it already shows "no track"
                    boolean clearTitle = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null && !statusText.equals(getString(R.string.no_track));
                    if (clearTitle) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
                // No action is needed
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Binds AudioService and AudioCacheService and registers the three receivers with the local
     * broadcast manager, which delivers only broadcasts sent inside this app. Each receiver field
     * is checked for null first, so it is registered once until onStop unregisters it and clears
     * the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrebex.online13.Audio71860.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds both services, unregisters the receivers and drops cached
     * views so they are looked up again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71860_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * -1 means the toolbar produced no swatch, so the control bar keeps its background; the text
     * color is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The manager gets the playlist through the static setLastPlaylist and only the file name
     * through the intent, so the list must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71860.PlaylistManager.action.SAVE", null, this, Audio71860_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71860_playlist.json");
        Audio71860_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the template set through setLastPlaylist carries key, type, modes and id, and the result
     * arrives as PLAYLIST_EXPANDED. The application context is used for the intent, and the
     * refresh progress is shown until the broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71860.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71860_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this
        );

        expander.key = "Audio71860/playlist_497626_529499_71860";
        expander.type = Playlist.PlaylistType.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();
        Audio71860_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71860_track_files);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71860_track_titles);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71860_track_descriptions);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71860_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71860_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * True only when the service is bound and holds a list matching this screen's list; most
     * playback actions use this to decide whether they control the running playback.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Label used in the storage and live-stream toasts; any type other than the three sound types
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device reporting
     * PHONE_TYPE_NONE is treated as unable to use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package, and onActivityResult continues the action; cancel or dismiss drops
     * it.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackNo) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNo;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_ID);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener whenClicked, DialogInterface.OnCancelListener whenCancelled) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, whenClicked)
                .setNegativeButton(android.R.string.cancel, whenClicked)
                .setOnCancelListener(whenCancelled)
                .create()
                .show();
    }

    /**
     * Second permission step: records the pending action, then either explains and asks again
     * after confirmation, or requests storage permission right away, with the result in
     * onRequestPermissionsResult. If it is already granted the matching sound type is set
     * immediately and the pending values are cleared.
     */
    private void ensureStoragePermission(int requestCode, final int trackNo) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNo;
        final boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested
                // again when the user confirms.

                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the user confirms, so
                                        // the request code matches the group saved when this
                                        // method was called.
                                        ActivityCompat.requestPermissions(Audio71860.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    startSetRingtoneService(trackNo, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackNo, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    startSetRingtoneService(trackNo, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One private preferences file shared by the shuffle and repeat settings; getPreferences, used
     * for the scroll position, is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL; the fallbacks to the list, then the
     * service, then SEQUENTIAL apply only when no preferences are available. A stored name that is
     * not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as default and final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Starts the track at index: moves the local cursor, checks the adapter has an item there,
     * hands the list to the service and sends a play intent. trackTitleView is reset so the title
     * view is looked up again; if the service is not bound yet the same intent is used to bind,
     * and onServiceConnected refreshes the bar once connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Attaches an adapter the first time and swaps the list afterwards, scrolls back to the row
     * saved by savePlaybackState, then runs a pending auto-play or start-from-first-track once.
     */
    private void refreshRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio71860
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: this starts playback when the service is stopped, or
                // when it is paused on another list; a service playing, or paused on this list, is
                // left alone. The auto-play index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!resumeFromStart) {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            resumeFromStart = false;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in the per-activity
     * preferences for refreshRecyclerView, plus the list's playback state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * With -1, primaryColor comes from the toolbar theme's primary text color, and stays unchanged
     * if the theme attribute is missing; secondaryColor derives from the theme's secondary text
     * color, or equals primaryColor without a theme. The playback buttons, title and times get the
     * primary color, and shuffle and repeat get the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeIndex));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        int themeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeIndex), primaryColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Last step of the sound-setting chain: needs mounted external storage, a playlist and a valid
     * index; live streams cannot be used and a ringtone needs telephony. Each failure shows a
     * toast; otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(final int trackNo, int ringtoneType) {
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.hasIndex(trackNo) ? playlist.get(trackNo) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and the saved
     * bundle see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached toast shows the new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Resyncs the whole bar with the service. The seek bar is looked up again each time because
     * onStop drops the field. When this list is playing, it sets the range, position, times and
     * title and starts polling while playing; otherwise it disables the bar and shows no_track
     * with zero times.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a status or error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int time = audioService.getPosition();
                    String timeText;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; programmatic
                // setProgress calls from polling have fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A playing state counts only while this screen's list is active; exactly one of play and
     * pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlaylistActive();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blinker may have stopped while the time was invisible, so visibility is restored
     * explicitly.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a stream
     * appends a space and its URL, and an item without a title uses only its URL. The result is
     * always wrapped in the listening_to string, even for an empty text.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
     */
    void hideLoadingIndicator() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(DIALOG_TRACK_INFO) builds it again.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the lookup state at once, then does the UI work in a runnable posted to the
     * main-thread handler, since callers may report from another thread. Empty metadata shows just
     * the item title; otherwise the stream title follows after a blank line and a multi-line
     * section lists online status, listeners and bitrate. Artist, album and year are cleared, the
     * description comes from the item, and the analytics label depends on isNewHtml.
     */
    void showTrackInfo(final AudioItem getTrackInfoItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (metadata == null || metadata == StreamMetadata.empty()) {
                                trackInfoTitle = getTrackInfoItem.title;
                                trackInfoShoutcast = "";
                            } else {
                                final String lineSep = System.getProperty("line.separator");

                                trackInfoTitle = metadata.getTitle().length() > 0 ?
                                        getTrackInfoItem.title + lineSep + lineSep + metadata.getTitle() : getTrackInfoItem.title;

                                trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                            }

                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = getTrackInfoItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            final boolean newHtml = isNewHtml(getTrackInfoItem.url);
                            Analytics.trackTrackerEvent(
                                    "Audio",
                                    "Show Track Info",
                                    newHtml ?
                                            "Valid 7.html" : "Invalid 7.html"
                            );
                        }
                    }
            );
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; with lastBadHtml null every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewHtml(String test) {
        return test != null && !test.equals(lastBadHtml);
    }
}
