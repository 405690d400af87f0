/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and drives playback by binding
 * to AudioService and sending it action intents through startService. The playlist is built from
 * resource arrays, or, when those arrays describe an expandable playlist, is loaded, expanded and
 * saved by Audio71876_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers three local
 * receivers, and onStop undoes all of it, so every service and receiver reference is valid only
 * between those two calls. Shuffle and repeat modes are stored in SharedPreferences and copied
 * into both the screen's playlist and the service's playlist. Context-menu actions fetch track
 * info through async tasks and progress dialogs, share text, manage cached downloads, or set a
 * track as a system sound after the write-settings and storage permission steps.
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
 * Audio player screen: lists the playlist tracks and offers playback controls, shuffle and
 * repeat modes, track info, sharing and setting a track as ringtone, notification or alarm sound.
 */
public class Audio71876 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Serves as the analytics category for every event sent here and as the value returned by
     * getActivityTypeForAnalytics.
     */
    private static final String EVENT_TYPE = "Audio";

    /**
     * Passed as the label of the analytics "Play" events sent from onClick, onItemClick and
     * onContextItemSelected.
     */
    private static final String logTag = "Audio71876";

    /**
     * Request codes for the storage permission request; one is kept in pendingPermissionCode while
     * the request is open, and both setAsSoundWithPermission and onRequestPermissionsResult map it
     * back to the RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound action waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: 2 builds the track info AlertDialog, 3 the progress
     * dialog whose onPrepareDialog starts the info fetch for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups:
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    /**
     * The group id picks the action in onContextItemSelected while the item id carries the list
     * position; populateContextMenu adds only groups 1, 2, 3, 4 and 6, and the others are handled
     * whenever an item with that group id reaches onContextItemSelected.
     */
    private static final int SET_NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int SET_ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int UNCACHE_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int REPLAY_MENU_GROUP = 15;
    private static final int PLAY_PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int MARK_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Maximum playlist file age handed to the playlist manager: 24 * 60 * 60 * 1000 = 86,400,000
     * milliseconds, one day.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();

    /**
     * Last swatch color received in onToolbarSwatchReady, used as the controls panel background.
     */
    private int swatchColor;
    /**
     * Mirrors the last text passed to setTrackTitle; it is saved in the instance state and
     * compared with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected and cleared in onDestroy; most methods test it for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Guards against a second bind in onStart and makes onStop unbind only when a connection
     * exists.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the connection it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per dialog instance in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    // Track info dialog contents, kept across configuration changes:
    int trackInfoScrollY;
    /**
     * These strings are filled by fillTrackInfo or by the track info listeners, shown by
     * onPrepareDialog, and saved and restored with the instance state so a rotated dialog shows
     * the same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before showDialog(3) and saved under
     * "GettingTrackInfo", and onCreate treats a restored non-null value as a fetch that was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    // URL of the last 7.html request that gave bad data
    volatile String lastBadHtml;

    /**
     * Ends the fetch: a state save after this no longer records one in progress.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
     */
    void dismissTrackInfoPopup() {
        removeDialog(DIALOG_TRACK_INFO);
    }
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; then the
     * playlist comes from the playlist manager, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the service and the playlist are ready; consumed
     * in onServiceConnected or refreshPlaylistView.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity is handing over state for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingState;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view is expanded to show progress while a playlist expand
     * runs; null before the menu exists or when refresh was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that an expand started before the options menu was created, so onCreateOptionsMenu
     * can start the progress view late.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set; onCreate replaces it with AppNames.getAppNameId, and it is passed to
     * AppNames.getName for the fallback share text.
     */
    int themeColor = -1;

    /**
     * pendingPermissionCode holds one of the PERMISSION_REQUEST codes and pendingPermissionType
     * holds the track position waiting on a permission; -1 in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // Tints for label text, buttons and indicators:
    private int accentTint = 0xDFFFFFFF;
    private int dimTint = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback, serviceStarting as soon as a bind is
     * requested, so onStart does not bind twice while a callback is still pending; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Context menu and options menu entries:
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Blink phase: true while the current time text is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * the info callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is played
     * once and then reset so a reconnect does not restart it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; get() can yield null, which is why
            // every use below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking time when the screen reconnects to a service that is paused on
            // this same playlist.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A matching non-empty service playlist replaces the local one so both share one
                // object with its current index and state; an empty or missing one receives the
                // local playlist; a non-matching non-empty one is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and setPlayOnLoad(false) keep the attach from starting
                        // playback by itself.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // An explicit track from the intent takes precedence over pendingAutoPlay; both
                // are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the stored modes once the connection
            // is made.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is chosen before the per-screen file name is handed to
            // mergeAndDelete; the sync task comes last because it reads cacheService, which is set
            // only here.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71876_cache.dat");
            // A new task object is made for each connection because an AsyncTask can run only
            // once; its activity field must be set before execute since doInBackground
            // dereferences it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio71876.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while paused:
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Reads the service position and reposts itself every 1000 ms only while the service is
     * playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar gets that value and the
                // text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; it is a named file, separate from the getPreferences(0)
     * file that stores list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode, and the playlist or service fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position and the playlist state to the activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example an empty list or a row
            // taller than the screen, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences.Editor ed;
            // getPreferences(0) is the activity's private file; refreshPlaylistView reads
            // "listIndex" back from it to restore the scroll.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    private static String getEventName() {
        // With EVENT_TYPE "Audio" this yields "audio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the view id; each playback branch sends an intent to the service through
        // startService, so the service keeps running past the binding, and the UI then follows its
        // STATE_CHANGED broadcasts.
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // Play first puts this screen's playlist into the service, replacing whatever list
                // it held, then asks for the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(EVENT_TYPE, "Play", logTag);
            }
        } else if (buttonId == R.id.pause) {
            // Pause and stop only send the action; button and title changes arrive through
            // AudioServiceReceiver.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service is playing this playlist it moves the track itself; otherwise only
            // the local current index moves and the list is redrawn to show the new selection,
            // without starting playback.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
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
        } else if (buttonId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
        } else if (buttonId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and the toast names the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step around the cycle OFF, ONE_TRACK, ALL_TRACKS,
            // back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // OnTrackMenuListener:
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as group id and the row position as item id, which is how
        // onContextItemSelected finds the track; the ringtone entry also needs a device with
        // telephony, and track info needs a non-null item.
        if (playlist == null || !playlist.hasIndex(position)) {
            return;
        }
        AudioItem item = playlist.get(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SET_NOTIFICATION_SOUND_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_ALARM_SOUND_MENU_GROUP, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * @param item the MenuItem that the user selected.
     * @return true if we handled the selection, false to allow the superclass to attempt handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; an entry without one is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            // No id supplied for item.
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // pendingItem must be set before showDialog(3), because onPrepareDialog of that dialog
        // reads it to choose and start the fetch.
        if (groupId == INFO_MENU_GROUP) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.get(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // For each sound type a device without write-settings permission goes through the
            // settings screen first, resuming later in onActivityResult; otherwise the storage
            // permission step follows at once, and true is returned even when the option is
            // disabled.
            case SET_RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case SET_NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case SET_ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                return true;
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    Intent intent = null;
                    int msgId;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.get(position);
                        if (audioItem != null) {
                            // The share text names the track; when it comes back empty the app
                            // name from AppNames is used instead.
                            String listeningTo = getNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Only cacheable, non-live items are downloaded; the play request is wrapped in a
            // PendingIntent and handed to the cache service with the autoplay flag.
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.get(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Fresh request codes keep the two PendingIntents apart: with flags 0,
                        // getService returns an existing PendingIntent whose intent is equal
                        // ignoring extras, which would carry the old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71876_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
                        }
                        // A nested PendingIntent that reloads the playlist file travels with the
                        // play request, along with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio71876_PlaylistManager.createLoadIntent(this,
                                "Audio71876_playlist.json");
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent is available, an error toast is shown and nothing is
                        // downloaded.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same URL, autoplay flag and play intent starts it.
                        if (cacheService != null) {
                            cacheService.download(trackItem.url, false, true, playPendingIntent);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
                                    trackItem.url);
                            serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY",
                                    true);
                            serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent(EVENT_TYPE, "Play", logTag);
                    }
                }
                return true;
            // Same checks as download-and-play, but the file is only fetched, with autoplay off.
            case DOWNLOAD_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.get(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.url);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
                                    trackItem.url);
                            serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case UNCACHE_MENU_GROUP:
                // Cancelling a download needs the bound cache service; no intent is sent when it
                // is not bound.
                if (this.playlist != null && cacheService != null) {
                    AudioItem trackItem = this.playlist.get(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                return true;
            case PLAY_MENU_GROUP:
            case REPLAY_MENU_GROUP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(EVENT_TYPE, "Play", logTag);
                return true;
            // The pause action is sent only when the service is playing this playlist and the
            // position is playable there.
            case PLAY_PAUSE_MENU_GROUP:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentItem = this.playlist.matches(audioService.getPlaylist())
                            && this.playlist.isPlayableAt(position);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case STOP_MENU_GROUP:
                if (audioService != null && this.playlist != null) {
                    boolean isCurrentItem = this.playlist.matches(audioService.getPlaylist())
                            && this.playlist.isPlayableAt(position);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MARK_MENU_GROUP:
                // Reset the playback progress of the track.
                if (audioService != null && this.playlist != null) {
                    boolean didUpdateItem = false;
                    boolean isCurrentItem = this.playlist.matches(audioService.getPlaylist())
                            && this.playlist.isPlayableAt(position);
                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUrl(position), 0);
                        }
                        didUpdateItem = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(this.playlist.getUrl(position), 0);
                        didUpdateItem = true;
                    }
                    if (didUpdateItem) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the cached file for the track's URL, directly or through a DELETE intent
            // when the cache service is not bound.
            case DELETE_MENU_GROUP:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.get(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.url);
                        } else {
                            Intent serviceIntent =
                                    new Intent("com.elrebex.online13.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
                                    trackItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    // OnTrackClickListener:
    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView's -1 for no position are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent(EVENT_TYPE, "Play", logTag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the permission is checked again; if granted, the
        // waiting action continues into the storage permission step, otherwise the pending state
        // is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continue the task that was waiting for the permission:
                    if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                        setAsSoundWithPermission(pendingPermissionCode, pendingPermissionType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id until removeDialog discards the cached instance; onPrepareDialog fills
        // the contents on every show.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // field lets onPrepareDialog and onSaveInstanceState reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by button or by cancel clears the flag, so a later save
                                // does not record an open dialog.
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
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch with interruption allowed and removes the dialog, so
                // the next request builds a new progress dialog; this runs only while a task is
                // still set.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its work does not continue after the activity is gone; the
        // service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls so the service's current track is the top row, offset 0; otherwise a
                // toast says there is no current track.
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                String now_playing = "";
                // The share text prefers the service's current title, appending the URL for
                // streams; without a service track the local playlist's current item is used, and
                // an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // A title equal to the no_track placeholder counts as no title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        now_playing = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isStream()) {
                            String f = item1.url;
                            if (now_playing.length() > 0) {
                                now_playing += " ";
                            }
                            now_playing += f;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem item1 = playlist.getCurrent();
                        now_playing = getNowPlayingText(item1);
                    }
                }
                if (now_playing.length() == 0) {
                    now_playing = getString(R.string.listening_to,
                            AppNames.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, now_playing);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again from its
                // resources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(EVENT_TYPE, "Refresh", logTag);
                Analytics.trackTrackerEvent(EVENT_TYPE, "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent1 = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            // These two cases leave handled false, so the item is also passed to the superclass
            // afterwards.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices take effect and count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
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
            default:
                break;
        }
        // Items not handled above fall through to the superclass.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        savePlaylistState();
        retainingState = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog; each section is shown with the stored text, or hidden together
        // with its heading and divider when the text is null or empty, and a missing title becomes
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO && this.showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.
                    findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.
                    findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; before
                    // layout the ScrollView has no scroll range and the offset would be lost.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starting the fetch here means it also starts when the progress dialog is shown
            // again.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                boolean isLiveStream = item.trackType.isLiveStream();
                if (isLiveStream) {
                    // A stream whose URL matches lastBadHtml skips the network and shows the
                    // dialog at once with empty metadata.
                    if (!isNewTrackInfoHtml(item.url)) {
                        // This 7.html gave bad data before; show what we have:
                        showTrackInfo(item, StreamMetadata.empty());
                    } else {
                        this.pendingItem = item;
                        // The task is kept in infoTask so cancel and onDestroy can stop it; the
                        // listener receives the result.
                        MetadataTask shoutcastTask = new MetadataTask(new Audio71876_StreamInfoListener(this, item));
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio71876_TrackInfoListener(this, item);
                    // Local tracks are read from the app assets; with a playlist folder of "audio"
                    // and a URL of "a.mp3" the asset path becomes "audio/a.mp3".
                    if (item.isLocal()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetFileName = item.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFileName = audioFolder + "/" + assetFileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio71876_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Non-local, non-live tracks are read from their URL.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Without a pending item, a failure runnable is posted and an analytics error
                // event is sent.
                if (handler != null) {
                    handler.post(new Audio71876_TrackInfoFailure(this));
                }
                Analytics.trackTrackerEvent(EVENT_TYPE, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the menu entries for the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode, and likewise the repeat
        // entry, which defaults to off.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Coming back from a stop, an expandable playlist is rebuilt as the manager last left it:
        // expanded again when its status is EXPANDED, reloaded from file with the one-day limit
        // when SAVED.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio71876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playbackMode =
                PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting blocks a
        // second bind until the connection callback or onStop.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.elrebex.online13.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so the pair stays balanced. broadcastManager comes from
        // onCreate, which runs before onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the idle state right away; the full state follows once onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio71876_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Disconnect without stopping:
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped so they are looked up again on the next
        // update.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private String getNowPlayingText(AudioItem item) {
        // With title "T", artist "A", album "B" and year "Y" the text is "T (A, B, Y)"; with only
        // the album it is "T (B)"; streams add a space and the URL.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean haveArtistName;
                boolean haveAlbumName;
                boolean haveYear;
                String artistName = item.artist;
                String albumName = item.album;
                String yearText = item.year;
                haveArtistName = artistName != null && artistName.length() > 0;
                haveAlbumName = albumName != null && albumName.length() > 0;
                haveYear = yearText != null && yearText.length() > 0;
                if (haveArtistName || haveAlbumName || haveYear) {
                    title += " (";
                    if (haveArtistName) {
                        title += artistName;
                        if (haveAlbumName) {
                            title += ", " + albumName;
                        }
                        if (haveYear) {
                            title += ", " + yearText;
                        }
                    } else if (haveAlbumName) {
                        title += albumName;
                        if (haveYear) {
                            title += ", " + yearText;
                        }
                    } else if (haveYear) {
                        title += yearText;
                    }
                    title += ")";
                }
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlayingText = title;
            } else {
                // A track without a title is named by its URL alone; with neither, an empty string
                // goes into the listening_to format.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setAsSoundWithPermission(int permissionCode, int position) {
        // The action and position are stored first so any asynchronous permission path can resume
        // or clear them.
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the dialog explains first and only the
            // positive button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the permission code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio71876.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            return;
        }
        // Permission already granted: the sound is set now and the pending state cleared.
        switch (permissionCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
    }

    private void requestWriteSettingsPermission(int permissionCode, int position) {
        // After the explanation, the positive button opens the system write-settings screen for
        // this package; the result comes back to onActivityResult under REQUEST_WRITE_SETTINGS,
        // and any other outcome clears the pending state.
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; cancelling
        // the dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // External storage must be mounted, the position must exist, the track must not be a live
        // stream, and a ringtone needs telephony; each failed check shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.hasIndex(position)) {
                    item = playlist.get(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Callers pass only TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void loadPlaylistFile(long maxAge) {
        // maxAge goes to the playlist manager unchanged; onCreate passes 0 while track info is
        // being restored and one day otherwise.
        Intent intent = new Intent("com.elrebex.online13.Audio71876.PlaylistManager.action.LOAD", null, this,
                Audio71876_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71876_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The empty sentinel is recognized by identity; with a metadata title of "M" and a track
        // title of "T" the title becomes "T", two line separators, then "M".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Five lines: online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate; online counts as true when it is non-zero.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, which hides those sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch state is cleared at once; the dialog work is posted to the main thread because
        // the callers may be task callbacks.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // with the scroll starting at the top.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URL still differs from
                    // lastBadHtml when this runs.
                    Analytics.trackTrackerEvent(EVENT_TYPE, "Show Track Info",
                            isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the icon and dims it; SHUFFLE keeps the icon and applies the accent
        // tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = dimTint;
                    break;
                case SHUFFLE:
                    tint = accentTint;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist takes the mode and is reshuffled when shuffling is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it is not the same list as the local
            // one, so a shared list is not shuffled twice; with no local playlist it is
            // reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameList(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored for the next start; a null or empty message, as from the options menu,
                // shows no toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent tint,
        // OFF with the dim tint.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = dimTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentTint;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, to the local playlist, to the indicator and to
        // preferences, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // path comes from the cache service and the file is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewTrackInfoHtml(String url) {
        // False for a null URL or for the URL last recorded in lastBadHtml.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Brings the service playlist in line with the given playlist, keeping the current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Only a service playlist that differs from the screen's playlist field but matches
            // the new one has its current track carried over; one that differs and does not match
            // leaves the service untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameList(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is used when it still points at the service's current
                    // item; otherwise the item is looked up in the new playlist by equality, then
                    // by URL, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // hasIndex keeps -1 or an out-of-range index from being set.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied onto the new
                // list before the service takes it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbarColor) {
        // -1 means no toolbar color was given, so the accent comes from the toolbar theme's
        // primary text color; dimTint then becomes the theme's secondary text color, or equals the
        // accent when no toolbar theme resolves.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            accentTint = toolbarColor;
        }
        dimTint = accentTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentTint);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.
                findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentTint);
        }
        TextView time_current = (TextView) this.findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentTint);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentTint);
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up once and cached; onStop drops none of the time views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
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

    private void playTrack(int position) {
        // The local current index moves first, even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // known.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new track title.
            trackTitleView = null;
            // If the service is not bound, the same intent binds it and the UI update is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71876.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71876_PlaylistManager.class);
        // A playlist with this screen's key, modes and id is handed to the manager before the
        // EXPAND intent, which carries the resource ids of the track arrays and asks for a save
        // afterwards; the result arrives as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71876/playlist_497626_529499_71876";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio71876_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71876_track_files);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71876_track_titles);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71876_track_descriptions);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71876_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71876_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress, or defers it until the menu exists.
        updateRefreshItem();
    }

    private boolean isPlaylistActive() {
        // True only when the service is known and holds a playlist that matches this screen's.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 write-settings is a special permission checked at run time; below that, it
        // is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on devices
        // without a phone radio, counts as absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem() {
        boolean startWhenReady;
        if (refreshItem != null) {
            // Expanding the action view shows progress; without the item the start is deferred to
            // onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Also clears the deferred flag so a later menu creation does not start the progress
            // view.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up afresh each call because onStop drops the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no status is stored, or
                    // the placeholder shows, so text from a NOW_PLAYING broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each update; it seeks only on user drags, since the
                // programmatic setProgress calls report fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // No active playlist: the bar is disabled and reset, the play button shown, the title
            // set to the placeholder, blinking stopped and the list redrawn.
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

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.elrebex.online13.Audio71876.PlaylistManager.action.SAVE",
                null, this, Audio71876_PlaylistManager.class);
        serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71876_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts it.
        Audio71876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored so the time is not left hidden mid-blink; it needs the time view
        // to be cached.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71876_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppNames.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // A restored pendingItem means a fetch was in progress at save time, so it counts as
        // restoring track info like an open dialog.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is put straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is not loading, an expandable playlist is requested from file, with
        // maxAge 0 while track info is being restored; otherwise the playlist is built from the
        // resource arrays and shown at once.
        if (!Audio71876_PlaylistManager.isLoading(this)) {
            int playlistResId = R.array.Audio71876_track_types;
            playlistExpandable = Playlist.isExpandable(this,
                    playlistResId, R.array.Audio71876_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = PLAYLIST_MAX_AGE_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylistFile(maxAge);
            } else {
                int idFilesResIndex = R.array.Audio71876_track_files;
                int idTitlesResIndex = R.array.Audio71876_track_titles;
                int idDescriptionsResIndex = R.array.Audio71876_track_descriptions;
                int idTrackTypesResIndex = R.array.Audio71876_track_types;
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio71876/playlist_497626_529499_71876";
                expander = expander.withResources(this, idFilesResIndex, idTitlesResIndex,
                        idDescriptionsResIndex, idTrackTypesResIndex);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading, a fresh start works out expandability again, and a
            // running expand gets its progress view.
            if (savedInstanceState == null) {
                int playlistResId = R.array.Audio71876_track_types;
                playlistExpandable = Playlist.isExpandable(this,
                        playlistResId, R.array.Audio71876_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio71876_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // First tint pass from the theme; onToolbarSwatchReady applies it again with the toolbar
        // color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an always-visible toolbar action with its icon, or removed from the
        // menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needRefresh is set, and a deferred progress start
        // runs now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the permission code from setAsSoundWithPermission, and
        // pendingPermissionType holds the track position; an empty grantResults array, as after an
        // interrupted request, counts as denied.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whether or not the permission was granted.
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being handed over for a configuration change before delegating.
        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An unfinished fetch stores its item so onCreate can restart it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * @param swatchColor  background color for the music controls panel, or -1 to leave it.
     * @param toolbarColor tint for the controls, or -1 to take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch color of -1 leaves the controls background unchanged; the tints are reapplied
        // in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsPanel = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71876_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved state still has the
        // text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean initialPlaying) {
        // Pause is shown only when playing and the service is on this playlist; otherwise play is
        // shown, so exactly one of the two is visible when both views exist.
        boolean synced = initialPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (synced) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (synced) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71876);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Restores the scroll from the position saved by savePlaylistState, 0 when none.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; with autoPlayTrack 3 and the service paused elsewhere, track 3 starts, but
            // a playing service is never interrupted.
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        // Handler for incoming broadcasts from the music service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // unknown text.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button and resets progress
                        // and time.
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
                    case Stopped:
                        // Stopped resets progress and blanks a real title, keeping the
                        // placeholder.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full update, which also restarts the progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so their state icons follow the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and a real title already shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the broadcasts of the playlist manager after loading, saving or expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay stays true unless the service is unknown or holds a non-null playlist that
            // does not match the current one; && binds tighter than ||, so a service without a
            // playlist keeps it true.
            boolean autoPlay = true;
            if ("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }

                // The stored modes override those read from the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio71876_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    // The manager's playlist replaces the local one, is synced into the service,
                    // shown, and saved back.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (autoPlay) {
                        // autoPlay true implies a known service, so it is safe to use here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file: the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist here, since the expand
                // request carried SAVE_AFTER_EXPANDING.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    autoPlay = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio71876_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.elrebex.online13.Audio71876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the progress view; other error statuses are
                // ignored.
                String stateValue = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);
                    if (state == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }

    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the activity's playlist and service fields
         * through it.
         */
        Audio71876 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread; two passes exist, one that also folds in player state when
            // a service is known and one that only checks downloads.
            boolean cacheUpdated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage availability gates whether a downloaded flag may stand; the caching
                // allowance gates automatic downloads.
                boolean canCacheDownload = NetworkState.isStorageAvailable();
                boolean canAutoDownload = NetworkState.isCachingAllowed();

                if (activity.audioService != null) {
                    // The current item counts only when the service is on this playlist; otherwise
                    // the empty item is compared, which stands for no current track.
                    boolean isValidIndex = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isValidIndex ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded flag is cleared when the storage cannot be read or the file
                            // is gone. A DOWNLOADED state without the flag becomes the flag if the
                            // file exists, and is reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(canCacheDownload && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canCacheDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when caching is allowed, except live
                            // or non-cacheable tracks.
                            if (canAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isValidIndex || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current track's status comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state it is left as is.
                        if (isValidIndex && isCurrent) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, cacheState);
                            cacheUpdated = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags and DOWNLOADED states are
                    // checked against the files on disk.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) continue;
                        String uri = item.url;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (canCacheDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canCacheDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheUpdated = true;
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask returns an Object; onPostExecute unboxes it.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
