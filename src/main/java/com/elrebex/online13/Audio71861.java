/*
 * Shows one audio playlist as a scrolling list under a control bar, playing tracks through a bound
 * AudioService and caching them through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the list, unbinds and unregisters,
 * so service calls happen between the two and are guarded by null checks. The playlist field is
 * shared with the service: on connect, on load and on expand, the activity either adopts the
 * service's matching list or hands its own over. Per-track context menus fetch track info through
 * two dialogs, set system sounds after permission round trips, share text and manage cached
 * downloads.
 */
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
 * Acts as its own click listener for every control-bar button. It is also the row-tap and
 * context-menu callback of the PlaylistAdapter that refreshList creates with this activity as its
 * listener arguments.
 */
public class Audio71861 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean optionsEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Stays -1 until onCreate resolves it once through AppNames. The share paths pass it to
     * AppNames.getName for the fallback text used when a track gives no description.
     */
    int appNameIndex;
    /**
     * Written only by onToolbarSwatchReady when a swatch colour other than -1 arrives; that colour
     * then becomes the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put in the track title view. It is kept because onStop drops the
     * view reference, and it is saved and restored with the instance. Several paths overwrite the
     * title only when this is null or equals the no_track string.
     */
    private String statusText;
    /**
     * Null until the connection callback fills it, and null again after onDestroy. Nearly every
     * playback path checks it before sending an intent, so a tap made before the bind completes is
     * ignored rather than failing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared on disconnect or in onStop, so onStart binds the cache service
     * again only when no binding is live.
     */
    private boolean cacheServiceBound;
    /**
     * When null, the cache actions in the context menu fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync is
     * tracked per visible period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, created in onCreateDialog(2). onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved across recreation and reapplied after the
     * description is laid out, and it is set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written together by fillTrackInfo and rendered by
     * onPrepareDialog(2), where a null or empty value hides that section. They are carried through
     * the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means progress dialog 3 is in use. It is
     * parcelled under GettingTrackInfo so that onCreate knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup started by onPrepareDialog(3). Cancelling the progress dialog or
     * destroying the activity cancels it and nulls both pending fields.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * isNewBadHtml compares a stream URL against this value; it is restored from the saved bundle.
     */
    volatile String last7Html;
    /**
     * True when the track resources need the playlist manager to build the list. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry, captured in onCreateOptionsMenu only when needRefreshAction is set. Its
     * action view is expanded to show refresh progress and collapsed when the expansion ends.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can start the progress once the menu is built. It is saved with the
     * instance.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; it is set together with
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. Both dialog buttons clear it, and
     * onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance on connect, or
     * by the manager's result on load and expand, so code reads the field each time instead of
     * keeping a copy.
     */
    private Playlist playlist;
    private AudioCache cacheSession;
    /**
     * The seek bar, title and time views are looked up lazily. onStop drops seekBar and
     * trackTitleView, so the next refresh finds them again and a pending progress tick stops
     * rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound action waiting on a permission: the context group (1 ringtone, 2 notification, 3
     * alarm) and the track index. Both are -1 when nothing is pending, and they survive the trip
     * to the settings screen or the permission prompt.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast;
    /**
     * Colours for the main controls and for inactive mode indicators. They start at a fixed
     * constant, and applyTheme replaces them from the toolbar theme or the swatch.
     */
    private int controlColor;
    private int indicatorColor;
    /**
     * serviceBinding is set before bindService and cleared in onStop, so onStart does not issue a
     * second bind while the first connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches for the context and options menus; the constructor turns them all on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and the info fallbacks use it to run dialog work there.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
     * consumed once, either on service connect or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the pause blink of the current-time view by running the given toggle; startBlink and
     * stopBlink switch it on and off.
     */
    private Blinker blinkHelper;
    /**
     * Seek bar update that reschedules itself every second; refreshControls starts it while the
     * service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the callbacks as fields, so each bindService and unbindService call
     * passes the same connection object.
     */
    public Audio71861() {
        appNameIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        controlColor = -536870913;
        indicatorColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareTrackEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to the service; later steps still check
                // audioService for null.
                Audio71861.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio71861.this.serviceBound = true;
                // Controls are refreshed before the playlist is reconciled, so they first show
                // whatever the service already holds.
                Audio71861.this.refreshControls();
                if (Audio71861.this.audioService != null && Audio71861.this.isPlayingPlaylist()
                        && Audio71861.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio71861.this.startBlink();
                }
                // Reconciles the two lists. A non-empty service list that matches this one
                // replaces the local instance, so both share one current index. An empty or
                // missing service list receives the local one without playing. A non-empty service
                // list that does not match is left alone.
                if (Audio71861.this.playlist != null && Audio71861.this.audioService != null) {
                    Playlist servicePlaylist = Audio71861.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio71861.this.playlist.matches(servicePlaylist)) {
                            // Adopting the service's instance also updates the adapter, so the
                            // rows show the service's current track.
                            Audio71861.this.playlist = servicePlaylist;
                            Audio71861.this.audioService.startIndex = 0;
                            // startIndex 0 and setPlayOnLoad(false) keep the handover from
                            // starting playback by itself; playback starts only through a play
                            // intent.
                            Audio71861.this.audioService.setPlayOnLoad(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio71861.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio71861.this.audioService.setPlaylist(Audio71861.this.playlist);
                        Audio71861.this.audioService.startIndex = 0;
                        Audio71861.this.audioService.setPlayOnLoad(false);
                    }
                    // A launch request for a specific track wins over autoPlayFirst. Both are
                    // one-shot and are cleared after use.
                    if (Audio71861.this.autoPlayTrack >= 0) {
                        Audio71861.this.playTrack(Audio71861.this.autoPlayTrack);
                        Audio71861.this.autoPlayTrack = -1;
                        Audio71861.this.autoPlayFirst = false;
                    } else if (Audio71861.this.autoPlayFirst) {
                        Audio71861.this.playTrack(0);
                        Audio71861.this.autoPlayFirst = false;
                    }
                }
                // Indicators are redrawn last, after any playlist change above.
                Audio71861.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio71861.this.serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Same binder pattern as the audio service. The cache service is told which record
                // file to use and to fold in the older per-activity file before the sync task
                // reads cache states.
                Audio71861.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio71861.this.cacheServiceBound = true;
                Audio71861.this.audioCacheService.selectFile("audio_cache.dat");
                Audio71861.this.audioCacheService.mergeAndDelete("Audio71861_cache.dat");
                // A fresh CacheSyncTask is made for each connection. Its activity field must be
                // set before execute, because doInBackground reads it.
                Audio71861.this.cacheSyncTask = new CacheSyncTask();
                Audio71861.this.cacheSyncTask.activity = Audio71861.this;
                Audio71861.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio71861.this.cacheServiceBound = false;
                Audio71861.this.cacheSession = null;
            }
        };
        blinkHelper = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio71861.this.currentTimeView != null) {
                    if (Audio71861.this.blinkVisible) {
                        Audio71861.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio71861.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio71861.this.blinkVisible = !Audio71861.this.blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Returning without reposting ends the update chain; refreshControls starts it
                // again.
                if (Audio71861.this.audioService == null) {
                    return;
                }
                if (Audio71861.this.seekBar != null) {
                    int position = Audio71861.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position. The bar receives that
                    // value unchanged, while the label shows 0:00.
                    if (position != -1) {
                        Audio71861.this.seekBar.setProgress(position);
                        Audio71861.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio71861.this.seekBar.setProgress(position);
                        Audio71861.this.setCurrentTime("0:00");
                    }
                    // Reposts only while playing, so pausing or stopping ends the one-second chain
                    // after at most one more tick.
                    if (Audio71861.this.audioService.isPlaying()) {
                        Audio71861.this.seekBar.postDelayed(Audio71861.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; only a real row index reaches playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71861");
    }

    /**
     * Each item's group id names the action and its item id carries the track index, and
     * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. For example, long-pressing row 5 adds items with id 5 in
     * each enabled group.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        int i = position;
        if (this.playlist != null && this.playlist.hasIndex(i)) {
            AudioItem audioItem = this.playlist.get(i);
            // The info item needs a real item; a null entry gets a generic header and no info
            // item.
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item appears only when isPhoneCapable reports a phone radio.
            if (this.ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71861_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses when opening the system settings
     * screen. The permission is checked again here rather than relying on the result code. If it
     * is granted, the stored action is replayed; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    handleSoundAction(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button maps to an intent sent to the bound service with startService. Buttons that need
     * the service do nothing until it is connected.
     */
    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play hands the whole local list to the service and starts at the playlist's
                // current index, or at 0 without a playlist. Player type 0 is sent as an extra.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71861");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is not on this list, previous and next only move the local cursor
            // and redraw the rows, so the next play starts from the moved position.
            if (this.isPlayingPlaylist()) {
                serviceIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, persists the choice and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString((R.string.audio_shuffle_is_on)));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString((R.string.audio_shuffle_is_off)));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK, to ALL_TRACKS and back to OFF on each tap.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString((R.string.repeating_current_song)));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString((R.string.repeating_all_songs)));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString((R.string.repeat_is_off)));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Item id -1 is not a track and goes to the base class. Every handled group returns true,
     * including disabled ones, so only the inner default falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled in the else branch at the end; every other group
            // goes through the switch below.
            if (groupId != 6) {
                Intent intent = null;
                boolean processed = false;
                groupSwitch:
                switch (groupId) {
                    // Groups 1 to 3 set a system sound. Without the write-settings grant the user
                    // is first sent to the settings screen. The group number doubles as the
                    // request code for the later storage permission.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                handleSoundAction(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                handleSoundAction(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                handleSoundAction(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Share builds text with describeItem, falls back to a listening_to message
                    // with the app name, and sends it through a text/plain SEND intent.
                    case 4: {
                        if (this.shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.get(itemId);
                                if (audioItem != null) {
                                    String title = describeItem(audioItem);
                                    String shareText = title.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, appNameIndex))
                                            : title;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live track and hands the cache a
                            // PendingIntent to play it once the download completes.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator, so the play intent and the nested
                                        // playlist-load intent are not merged with earlier ones
                                        // that compare equal.
                                        int pendingIntentId = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        // The play intent carries what the service needs to
                                        // rebuild this list: the track index, the playlist id, the
                                        // manager's action prefix, the title, and a PendingIntent
                                        // that reloads the saved playlist file.
                                        Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71861_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio71861_PlaylistManager.createLoadIntent(this, "Audio71861_playlist.json");
                                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // With the cache service bound the call is direct.
                                            // Otherwise the same request goes out as a DOWNLOAD
                                            // intent with the autoplay extras, which starts the
                                            // service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                                // This break leaves only the inner switch, so this
                                                // path also sends the Play analytics event below.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
                                            downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null for the play
                                        // intent.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            // Group 12 downloads without playing; live streams and non-cacheable
                            // items are skipped.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadFile(audioItem.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            // Group 13 cancels a download and needs the bound cache service;
                            // without it nothing happens.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.url);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            // Groups 14 and 15 both play the track and then fall through to the
                            // analytics event after the inner switch.
                            case 14:
                            case 15: {
                                playTrack(itemId);
                                break;
                            }
                            // Pause and stop (groups 16 and 17) act only when this list is the one
                            // in the service and the row is playable, so the menu of a row in a
                            // list the service is not on does not pause or stop the service.
                            case 16: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayOnLoad(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groupSwitch;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setPlayOnLoad(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groupSwitch;
                            }
                            // Group 18 restarts a track. If it is in the service's list, the
                            // service seeks to 0. In either case, the cache's stored progress for
                            // its URL is reset to 0. The rows are redrawn only when something
                            // changed and an adapter exists.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayableAt(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setPlayOnLoad(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                        }
                                        processed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                        processed = true;
                                    }
                                    if (processed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            }
                            // Group 19 deletes the cached copy: directly when the cache service is
                            // bound, or through a DELETE intent otherwise.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.get(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }
                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        // Only paths that break out of the inner switch (11 after starting a
                        // download, 14 and 15) reach this event.
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Audio", "Play", "Audio71861");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is parked in pendingTrackItem and dialog 3 is shown, and
                // onPrepareDialog(3) then starts the lookup for it.
                AudioItem audioItem = this.playlist.get(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The control bar is inflated before its buttons are looked up. The
     * recycler and layout manager exist before any playlist is shown. Saved state is restored
     * before the playlist load age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71861_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id that its own root declares.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            // If inflation yields nothing, the stub is hidden instead of leaving an empty slot.
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Declares that the list's own size does not depend on its rows, so row updates need not
        // re-measure the RecyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameIndex == -1) {
            this.appNameIndex = AppNames.getAppNameId(this);
        }
        boolean gettingTrackInfo;
        // A saved bundle restores the dialog, title and refresh state; a fresh start leaves all of
        // them at their defaults.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.last7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the state was saved counts as info being retrieved,
            // even if the dialog flag was false.
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown straight away, so the bar is not blank until the service
            // connects.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the playlist and the service are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading, the result arrives later as a broadcast, so nothing
        // is started here.
        if (!Audio71861_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71861_track_types, R.array.Audio71861_track_files);
            // An expandable list is loaded from the saved JSON file with a maximum age of 86400000
            // ms (24 hours) in the normal case. The age is 0 while track info is showing or being
            // fetched. The refresh entry is enabled for such a list.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built right away from the four resource arrays and
                // shown at once. It carries the persisted shuffle and repeat modes, and the class
                // name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio71861/playlist_497626_529499_71861";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio71861_track_files,
                        R.array.Audio71861_track_titles, R.array.Audio71861_track_descriptions,
                        R.array.Audio71861_track_types);
                tracks.type = Playlist.PlaylistType.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandable flags are computed here, because no bundle supplies
            // them; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71861_track_types, R.array.Audio71861_track_files);
            }
            // If the manager is expanding, the refresh progress is shown now, or deferred until
            // the menu exists.
            if (Audio71861_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyTheme to take its colours from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the progress shown while info is fetched. Each
     * is created here once, and onPrepareDialog fills it on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its fields later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being restored
                        // after recreation.
                        Audio71861.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio71861.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the lookup, forgets the pending
                        // item and removes the dialog, so the next showDialog(3) creates it again.
                        if (Audio71861.this.pendingTrackTask != null) {
                            Audio71861.this.pendingTrackTask.cancel(true);
                            Audio71861.this.pendingTrackTask = null;
                            Audio71861.this.pendingTrackItem = null;
                            Audio71861.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is shown as an action whenever it is enabled. The refresh entry stays only when the
     * playlist can be expanded; otherwise it is removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh progress that was requested before the menu existed starts now.
            if (this.startProgressWhenReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled so that it stops working for a destroyed activity, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * z records whether this activity handled the item; when it stays false, the base class gets
     * the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the service's current row to the top. This needs this list to be the one
                // in the service and to have a current index.
                if (this.isPlayingPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPositionWithOffset(this.audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                z = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion, because refreshList restores it
                // when the expanded list arrives.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio71861");
                Analytics.trackTrackerEvent("Audio", "Refresh", null);
                z = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a local playlist; without one, the item falls through to the
                // base class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;

            case R.id.share: {
                // Share text prefers the service's current track: a listening_to title unless it
                // is empty or no_track, plus the URL for streams. Without a service track it
                // describes the playlist's current item. With neither, it names the app.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceTitle = this.audioService.getTrackTitle();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem serviceTrack = this.audioService.getCurrentItem();
                    if (serviceTrack != null && serviceTrack.isStream()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + serviceTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.describeItem(this.playlist.getCurrent());
                }
                String shareTitle = (title.length() == 0) ? getString(R.string.listening_to, AppNames.getName(this, appNameIndex)) : title;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareTitle);
                startActivity(intent);
                z = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle menu items apply the mode without a toast, and z stays false so the base
                // class also sees them.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                z = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                z = false;
                break;

            case R.id.stop:
                // Stop sends the stop action only when bound, but the item counts as handled
                // either way.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                z = true;
                break;

            default:
                z = false;
                break;
        }

        if (z) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saving here keeps the list position and the current track when the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog, so the dialog's contents always come from the
     * current fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // There is nothing to fill when the dialog is not meant to show or its view was
                // never created.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = this.trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleTextView.setText(title != null && title.length() > 0 ? title
                            : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text. All three are hidden when the value is empty, so no empty
                // section remains.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                String artist = this.trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                String album = this.trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                String year = this.trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(year);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcast = this.trackInfoShoutcast;
                if (shoutcast != null && shoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(shoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                String description = this.trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(description);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out the new description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio71861.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
                return;
            }
            case 3: {
                // Chooses how to fetch info for the pending item. Live streams query stream
                // status, local assets read the packaged file, and other tracks use StreamInfoTask
                // on the URL. Each task is kept in pendingTrackTask so that cancel and onDestroy
                // can stop it.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // isNewBadHtml is true only for a non-null URL that differs from
                        // last7Html. Otherwise the info is shown at once with empty metadata.
                        if (this.isNewBadHtml(audioItem.url)) {
                            this.pendingTrackItem = audioItem;
                            MetadataTask statusTask = new MetadataTask(new TrackInfoLoadListener(this, audioItem));
                            this.pendingTrackTask = statusTask;
                            statusTask.execute(new String[]{audioItem.url});
                            return;
                        }
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    TrackInfoCallback metadataListener = new TrackInfoReadyCallback(this, audioItem);
                    // Local tracks are opened from assets under the playlist folder. For folder
                    // music and url a.mp3 the path is music/a.mp3; an empty or null folder leaves
                    // the url alone.
                    if (audioItem.isLocal()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        this.pendingTrackTask = assetTask;
                        try {
                            String fileName = audioItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask cacheTask = new StreamInfoTask(metadataListener);
                    this.pendingTrackTask = cacheTask;
                    cacheTask.execute(new String[]{audioItem.url});
                    return;
                }
                // Without a pending item, a failure runnable is posted and the case is logged.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoFailureRunnable(this));
                }
                Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the persisted shuffle and repeat modes, so the radio
     * state is rebuilt each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The default is OFF; only ONE_TRACK and ALL_TRACKS pick other entries.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context groups passed on by handleSoundAction: 1 sets a ringtone (type
     * 1), 2 a notification sound (type 2) and 3 an alarm (type 4). An empty result array means the
     * request was cut short, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including codes handled by the base
        // class, so a later result cannot reuse a stale track index.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background refreshes an expandable list from the manager's state. An
     * expanded list is expanded again, and a saved one is reloaded if it is under 24 hours old.
     * Other states keep the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio71861_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads. The scroll offset is taken from the live
     * dialog view only while info is showing; otherwise no offset is saved, and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The parcelled item is what tells onCreate that a fetch was in progress.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.last7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible, and
     * onStop undoes each step. The null and flag checks keep a repeated onStart from binding the
     * audio service or registering a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
            // later, so audioService is still null right after this call.
            bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receives state, now-playing text, position, track-change and error broadcasts through
        // the in-process LocalBroadcastManager.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.mLocalBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.mLocalBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's load, save, expand and error results.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.mLocalBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from what is known now; the connection callback redraws them once the
        // service is bound.
        this.refreshControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, then undoes what onStart set
     * up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71861_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        // The sync task is cancelled so its loops stop and its result is not applied once the
        // screen is hidden.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.mLocalBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these view references forces a fresh lookup next time. With seekBar null, the
        // progress runnable stops rescheduling.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears the deferred flag.
        this.hideRefreshAction();
    }

    /**
     * -1 means no swatch colour. The control bar then keeps its background, while the text colour
     * is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    private void applyTheme(int primaryColor) {
        // primaryColor -1 asks for the toolbar theme's primary text colour; if the theme attribute
        // does not resolve, controlColor keeps its previous value. indicatorColor starts as
        // controlColor and is replaced by the theme's secondary text colour when the theme
        // resolves.
        if (primaryColor == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, res));
                this.controlColor = primaryColor;
            }
        } else {
            this.controlColor = primaryColor;
        }
        this.indicatorColor = this.controlColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, res), this.controlColor);
        }
        // Play, pause, previous, next and the text views take controlColor. The shuffle and repeat
        // indicators take indicatorColor until setShuffleIcon and setRepeatIcon recolour them by
        // mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    private void setTitleText(String title) {
        // statusText is kept even when the view cannot be found, so it is still saved with the
        // instance and checked by later title updates.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a listening_to message: the title, then whichever of album, artist and year are set,
     * in parentheses and separated by commas. For title Song, album A, artist B and no year, the
     * result wraps Song (A, B). An item without a title uses its URL, and a null item wraps an
     * empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    title = description + ")";
                }
                result = title;
                // Streams get their URL appended after a space.
                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    result = title + audioItem.url;
                }
            } else {
                title = audioItem.url;
                if (title != null && title.length() > 0) {
                    result = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager service to build the list from the resource arrays. The shell
     * playlist built here carries only its key, type, modes and id, and is handed over through the
     * manager's static slot, while the resource ids travel in the intent. The result comes back as
     * a PLAYLIST_EXPANDED broadcast, and the refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71861.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71861_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71861/playlist_497626_529499_71861";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio71861_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71861_track_files);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71861_track_titles);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71861_track_descriptions);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71861_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71861_playlist.json");
        // The file name matches the one loadPlaylist and savePlaylistState use, and the
        // save-after-expanding flag is set.
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.updateRefreshMenu();
    }

    private void savePlaylistState() {
        // The list reaches the manager through its static slot before the SAVE intent starts,
        // because the intent itself carries only the file name.
        Intent intent = new Intent("com.elrebex.online13.Audio71861.PlaylistManager.action.SAVE", null, this, Audio71861_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71861_playlist.json");
        Audio71861_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager receiver handles the answer: PLAYLIST_LOADED installs the list, and
        // PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent("com.elrebex.online13.Audio71861.PlaylistManager.action.LOAD", null, this, Audio71861_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71861_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void handleSoundAction(int requestCode, int trackIndex) {
        // Stores the action first, so that the permission callback and the rationale dialog can
        // finish it. With storage permission already granted, it maps the group to a sound type (3
        // becomes 4) and runs at once. Otherwise it asks, showing an explanation first when the
        // platform suggests one.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE. The negative button, and the
                            // cancel listener below, drop the pending action.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio71861.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio71861.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio71861.this.pendingRequestCode = -1;
                                Audio71861.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio71861.this.pendingRequestCode = -1;
                        Audio71861.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The group number is used as the permission request code, and
            // onRequestPermissionsResult maps it back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
                break;
            }
            default:
                break;
        }
        // Cleared here only on the direct path; the permission paths clear it in their result or
        // dialog callbacks.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for ringtones, each failure with its own toast. The work itself goes
        // to SetRingtoneService with the item, its folder and the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedTrack = null;
        if (this.playlist.hasIndex(trackIndex)) {
            selectedTrack = this.playlist.get(trackIndex);
        }
        if (selectedTrack != null) {
            if (selectedTrack.trackType.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.isPhoneCapable() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", selectedTrack);
            intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 this returns true without asking the platform.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores the action. On OK, it opens the system write-settings screen for this package
        // with request code 50, and onActivityResult rechecks the grant and resumes. Cancel or
        // dismissal clears the pending pair.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.elrebex.online13"));
                        Audio71861.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Audio71861.this.pendingRequestCode = -1;
                        Audio71861.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio71861.this.pendingRequestCode = -1;
                Audio71861.this.pendingTrackIndex = -1;
            }
        });
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds a list that matches this one. It does not mean audio is
        // playing. Most controls use it to choose between talking to the service and only moving
        // the local cursor.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void updateRefreshMenu() {
        // Expands the refresh action view to show progress. If the menu is not built yet, the flag
        // defers this to onCreateOptionsMenu.
        boolean deferred = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            deferred = false;
        }
        this.startProgressWhenReady = deferred;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void savePosition() {
        // Stores the first fully visible row (0 when none is fully visible) in this activity's
        // private preferences, together with the playlist's playback state and current index.
        // refreshList reads listIndex back. commit writes synchronously.
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences listPrefs = this.getPreferences(0);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ends the lookup, so onSaveInstanceState no longer records a fetch in progress.
     */
    void clearTrackInfoState() {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    // Fills the track info fields from a stream status result (or the item alone when there is none).
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata loadResult) {
        String shoutcast;
        // Only real stream status, neither null nor the shared empty instance, adds text. For item
        // title Station and stream title Song, the title becomes Station, a blank line, then Song.
        // The shoutcast text lists online state, current and unique listeners, peak, maximum and
        // bitrate on separate lines.
        if (loadResult != null && loadResult != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = loadResult.getTitle().length() > 0
                    ? audioItem.title + newline + newline + loadResult.getTitle()
                    : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(loadResult.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(loadResult.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(loadResult.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so that values from an earlier track do not show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamMetadata loadResult) {
        // The pending fields are cleared right away, so state saved before the posted runnable
        // runs does not restart the fetch. The dialog work itself goes through the handler.
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first. Then the fields are filled, the scroll
                    // is reset and dialog 2 is shown, which runs onPrepareDialog with the new
                    // values.
                    Audio71861.this.removeDialog(3);
                    Audio71861.this.fillTrackInfo(audioItem, loadResult);
                    Audio71861.this.trackInfoScrollY = 0;
                    Audio71861.this.showingTrackInfo = true;
                    Audio71861.this.showDialog(2);
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", Audio71861.this.isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null URL always gives false; any other URL gives true unless it equals the restored
        // last7Html.
        return html != null && !html.equals(this.last7Html);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Checks for the file at the path the cache service reports. It is false when the service
        // is unbound or the name is null or empty. CacheSyncTask calls it from its background
        // thread.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private void refreshList() {
        // Creates the adapter the first time, with this activity as its listener for taps and
        // menus; later calls swap the playlist into the existing adapter. It then scrolls to the
        // saved listIndex.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71861));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences listPrefs = this.getPreferences(0);
        if (listPrefs != null) {
            int prefIndex = listPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(prefIndex);
            }
        }
        // Autoplay waits for both a playlist and a bound service. It starts only when the service
        // is stopped, or paused on another list; a service paused on this same list is not
        // interrupted. The requested track is consumed either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private void playTrack(int trackIndex) {
        // The playlist cursor moves first. The item is fetched through the adapter, so a missing
        // adapter, item or service ends the call after the cursor has moved.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            // The service receives the whole list with play-on-load off, and the PLAY intent with
            // the track index starts the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Nulling the title view makes refreshControls take the title from the service for the
            // new track.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and the connection
            // callback then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshControls();
        }
    }

    /**
     * Rebuilds the control bar from the service. With this list in the service, the bar is
     * enabled, sized to the track duration and placed at the current position, and the one-second
     * updater starts while playing. Otherwise every control is reset to the no_track state and the
     * rows are redrawn.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title is known,
                    // or it still reads no_track, so text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is in the service; the
                        // time label follows the thumb either way.
                        if (fromUser && Audio71861.this.audioService != null) {
                            if (Audio71861.this.isPlayingPlaylist()) {
                                Audio71861.this.audioService.seekTo(progress);
                            }
                            Audio71861.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTitleText(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        // Moves the bar and time label back to zero, looking the bar up again if onStop dropped
        // it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    private void stopBlink() {
        // After stopping, the time view is forced visible so it is not left hidden halfway through
        // a blink.
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        this.setShuffleIcon(this.getShuffleMode());
        this.setRepeatIcon(this.getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible when both exist; pause shows only when playing
        // and this list is in the service.
        playing = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getTypeLabel(int type) {
        // Maps sound types 1, 2 and 4 to their labels; any other value throws
        // IllegalArgumentException.
        int typeResId;
        switch (type) {
            case 1: {
                typeResId = R.string.ringtone;
                break;
            }
            case 2: {
                typeResId = R.string.notification_sound;
                break;
            }
            case 4: {
                typeResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(typeResId);
    }

    private boolean isPhoneCapable() {
        // A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE reports no
        // radio.
        TelephonyManager telManager = (TelephonyManager) this.getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Sequential shows the shuffle icon in the indicator colour. Shuffle keeps the current
        // drawable and tints it with the control colour.
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.indicatorColor;
                    break;
                case SHUFFLE:
                    color = this.controlColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on both lists. The service's list is reshuffled only when it does not
        // contain every local entry, so a list shared with the activity, as after connect, is
        // shuffled once rather than twice. The mode is persisted under PLAYLIST_MODE, and an
        // optional toast confirms it.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = this.playlist == null || !servicePlaylist.containsAll(this.playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.setShuffleIcon(shuffleMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The persisted name wins, defaulting to SEQUENTIAL; valueOf throws if an unknown name is
        // stored. The playlist, service and SEQUENTIAL fallbacks apply only when the preferences
        // object is null.
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the indicator colour. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both ending in the control colour.
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.controlColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and to the local list, redraws the icon, persists the
        // mode under REPEAT_MODE and shows the optional toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.setRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode: the persisted REPEAT_MODE name, defaulting to OFF, with
        // the other fallbacks used only when the preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(String toastMessage) {
        // Null or empty messages are ignored.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named private file shared by all instances and read on every mode lookup, so the modes
        // persist across launches.
        return this.getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by its which argument, -1
        // being the positive button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. A service list that is a different list from
        // this.playlist and does not match the new one ends the call. Otherwise the service's
        // playback state is copied in before the handover, and a service with no list simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameList(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on; otherwise the new list is searched, first for the item and then
                    // for its URL.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current row unchanged.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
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
     * Handles the playlist manager's results. Load and expand install the manager's list with the
     * persisted modes, sync it with the service and redraw. A list that could not be loaded is
     * expanded from resources, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is bound and either has no list
                // or holds one matching the list being replaced; a service holding a non-matching
                // list keeps it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio71861_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded list is also written back through savePlaylistState.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // If the service is paused on this list, the time display starts blinking.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio71861_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress ends whether or not the manager produced a list.
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR carries a PlaylistStatus name, and only
            // ERROR_EXPANDING changes the screen.
            if (!"com.elrebex.online13.Audio71861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elrebex.online13.Audio71861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (message != null) {
                    switch (PlaylistStatus.valueOf(message)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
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
     * Turns the audio service's broadcasts into control-bar updates: state changes, seek
     * positions, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless this activity's list is the one in the service, so
            // playback of another list does not drive these controls.
            if (!Audio71861.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws if it is missing or
                // unknown.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    // Preparing shows the new title and the pause button, and resets the time to
                    // zero while the track loads.
                    case Preparing: {
                        if (Audio71861.this.audioService != null) {
                            Audio71861.this.setTitleText(Audio71861.this.audioService.getTrackTitle());
                        }
                        Audio71861.this.updatePlayPauseButtons(true);
                        Audio71861.this.stopBlink();
                        if (Audio71861.this.seekBar != null) {
                            Audio71861.this.seekBar.setProgress(0);
                        }
                        Audio71861.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio71861.this.resetSeekBar();
                        Audio71861.this.updatePlayPauseButtons(false);
                        Audio71861.this.stopBlink();
                        // On stop, the title is blanked unless it already shows no_track.
                        if (Audio71861.this.statusText != null && !Audio71861.this.statusText.equals(Audio71861.this.getString(R.string.no_track))) {
                            Audio71861.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing redraws all the controls, which also restarts the one-second
                        // progress updater.
                        Audio71861.this.refreshControls();
                        Audio71861.this.updatePlayPauseButtons(true);
                        Audio71861.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio71861.this.updatePlayPauseButtons(false);
                        // Paused keeps the time label but makes it blink.
                        Audio71861.this.startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after each state change so that they reflect the new state.
                RecyclerView.Adapter adapter = Audio71861.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71861.this.seekBar != null) {
                    // Seek broadcasts move the bar and the label directly; 0 is used when the
                    // extra is missing.
                    int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    Audio71861.this.seekBar.setProgress(seekPosition);
                    Audio71861.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. Text that arrives while the service is
                // stopped and a title is already shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio71861.this.getString(R.string.no_track);
                } else if (Audio71861.this.audioService != null
                        && Audio71861.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio71861.this.statusText != null
                        && !Audio71861.this.statusText.equals(Audio71861.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio71861.this.setTitleText(nowPlaying);
            } else {
                if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // An error replaces the title with the service's message when one is
                        // given.
                        Audio71861.this.setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk for every playlist row, on a background
     * thread. It returns true when any record changed, so that onPostExecute redraws the rows. The
     * loops check isCancelled so onStop can end them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71861 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the caching permission are read once for the whole
                // pass.
                boolean cacheUsable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isCachingAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item makes every isSameTrack test
                    // false, so no row is marked as playing.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioNumItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < audioNumItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.url;
                            boolean samePlayingTrack = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(audioUri);
                                if (audioCacheItem.downloaded) {
                                    // The flag says downloaded but storage is unusable or the file
                                    // is gone, so the flag is cleared.
                                    if (!(cacheUsable && activity.isCachedFileAvailable(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        result = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileAvailable(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = audioCacheItem.state;
                                // Rows queued for download start when caching is allowed. Rows
                                // marked PLAYING or STREAMING that are not the service's current
                                // track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !samePlayingTrack)) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // and PAUSED when paused; when stopped, its state is left as it is.
                            if (playingPlaylist && samePlayingTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(audioUri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags and files are
                    // reconciled, and play states are left alone.
                    int audioNumItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < audioNumItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.url;
                            if (activity.audioCacheService.isInCache(audioUri)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(audioUri);
                                if (audioCacheItem.downloaded) {
                                    // A downloaded record whose file is present needs no change
                                    // and does not count as one.
                                    if (cacheUsable && activity.isCachedFileAvailable(audioCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                } else {
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFileAvailable(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
