package com.elrebex.online13;

import android.Manifest;
import android.app.Application;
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

import com.elrebex.online13.Playlist.RepeatMode;
import com.elrebex.online13.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * track-menu listener, which is why setupPlaylistList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio71865 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
             PlaylistAdapter.OnTrackMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; renaming one means
     * state saved under the old key is no longer found after recreation.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_TO_GET_KEY = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across recreation, so a live stream already recorded there still skips its
     * metadata fetch afterwards.
     */
    private static final String TRACK_INFO_7_HTML_KEY = "LastBad7Html";
    /**
     * Holds startProgressWhenReady, so a refresh spinner requested before the options menu existed
     * is still started once onCreateOptionsMenu runs in the new instance.
     */
    private static final String REFRESH_PROGRESS_REQUEST_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    /**
     * Restored in onCreate only for a restart; on a fresh start onCreate works out expandability
     * again from the track arrays.
     */
    private static final String PLAYLIST_CAN_EXPAND_KEY = "PlaylistIsExpandable";
    /**
     * Intent extra read only when savedInstanceState is null, so a rotation does not start the
     * same track a second time.
     */
    private static final String AUTO_PLAY_TRACK_INTENT_EXTRA =
        "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_INTENT_EXTRA =
        "fromNotification";

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starting value only; applyToolbarTheme replaces it when it is given an accent or finds a
     * toolbar theme, and onCreate calls it as its last step.
     */
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat icons in their inactive modes; applyToolbarTheme derives it
     * from the toolbar theme's secondary text color.
     */
    private int iconColor = -536870913;
    private int swatchColor;
    private View trackInfoView;
    /**
     * The options menu's refresh entry, kept so updateRefreshProgress and stopRefreshProgress can
     * expand and collapse its action view; null before the menu is built and whenever the refresh
     * entry was removed.
     */
    private MenuItem refreshItem;
    private ImageButton playButton, pauseButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track position waiting on a permission outcome, paired with pendingPermissionRequestCode; -1
     * means no request is waiting, and every success, refusal or cancel path resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * Copy of the last text given to setTrackTitleText, kept even when the view is missing; other
     * code compares it with the no_track string to decide whether a real title is showing, and it
     * is saved and restored across recreation.
     */
    private String statusText;
    /**
     * True when refresh progress was asked for while refreshItem was still null;
     * onCreateOptionsMenu sees it and starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist can be
     * expanded through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist goes through the playlist manager rather than being built straight
     * from resource arrays; it gates saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set in cacheConnection's onServiceConnected; cacheBound tracks whether onStop must unbind
     * it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list this activity shows; onServiceConnected may swap in the service's own instance when
     * the two match, so both then share one object.
     */
    private Playlist playlist;
    private AudioCache fetchTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Kept so onStop can cancel the sync run started when the cache service connects.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags gate which entries populateContextMenu adds, which context actions
     * onContextItemSelected performs and whether the share action shows; this class only sets them
     * here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first track is played once both the playlist and the audio service are
     * present; onCreate sets it false and every consumer resets it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent; played once the playlist and service are both
     * ready, then reset to -1 so it runs at most once per start.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog should be visible; saved so onCreate can restore it, and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the track-info dialog, read from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog once layout has run.
     */
    int trackInfoScrollY;

    /**
     * Text fields shown by the track-info dialog; showTrackInfo fills them, and onPrepareDialog
     * hides the heading, line and text of any row whose value is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info lookup is in progress; non-null means a lookup is pending, so
     * onSaveInstanceState stores it and onCreate treats a restored value as a reason to reload at
     * once.
     */
    AudioItem trackInfoItem;

    /**
     * Compared against by isNewBadHtml, so a live stream whose URL equals it skips the metadata
     * fetch; volatile, so a value written on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * The running background lookup, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog builds it again.
     */
    void dismissTrackInfoPopup() {
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * -1 until onCreate fills it from AppNames.getAppNameId; share actions pass it to
     * AppNames.getName for the fallback text.
     */
    int themeColor = -1;

    /**
     * serviceBound turns true only once the connection arrives; bindRequested stops onStart and
     * playTrack from issuing a second bind while one is outstanding, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Defines callbacks for service binding, passed to
     * bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Bound to the audio service; cast the IBinder and get
            // the service instance
            ServiceBinder sBinder = (ServiceBinder) binder;
            // audioService is still checked for null in the steps below, so a null service from
            // the binder only skips the playlist syncing.
            audioService = (AudioService) sBinder.serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();
            // Restores the blinking time display when the service was left paused on this
            // playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciles the two playlists: a non-empty service list that matches ours is adopted
            // as our own object; an empty or missing one is replaced by ours; a non-empty service
            // list that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist =
                    audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this class sets startIndex to 0 and turns
                        // play-on-load off, as done here.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        // The adapter is pointed at the adopted object, so row display and the
                        // service share one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // An explicit autoPlayTrack takes priority over pendingAutoPlay; both are consumed
                // here, so a later reconnect does not play again. For example, autoPlayTrack 3
                // plays track 3 and then becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Show the current state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; bindRequested stays set, so onStart does not bind
            // again until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Bound to the cache service; cast the IBinder and get
            // the service instance.
            ServiceBinder sBinder = (ServiceBinder) binder;
            // The file selection and merge run on this thread before the sync task starts, so the
            // task sees their results.
            cacheService = (AudioCacheService) sBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71865_cache.dat");
            // The task reads the activity's playlist and services through its activity field, so
            // that reference must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio71865.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            fetchTask = null;
        }
    };

    /**
     * Set true when the non-configuration instance is retained and false again in onPause.
     */
    private boolean retained;

    /**
     * Each run flips currentTimeView between visible and hidden; Blinker decides the timing.
     * startBlinking is used for the paused state, and stopBlinking forces the view back to
     * visible.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ? android.view.View.VISIBLE
                        : android.view.View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    private boolean blinkVisible;

    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted by showTrackInfo and onPrepareDialog touch views on it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as it was when onCreate ran.
     */
    private int displayRotation = -1;

    private static boolean defaultFlag = true;
    /**
     * Shared helper that isParentReachable asks about the parent activity.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker =
        new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases the fixed prefix and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text: the title followed by whichever of artist, album and year are non-empty
     * in brackets, then the URL for streams. A missing title falls back to the URL alone with no
     * brackets, and a null item gives an empty description; either way the result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                if (item.url != null && item.url.length() > 0) {
                    desc = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean validArtist = (artist != null) &&
                                      (artist.length() > 0);
                final boolean validAlbum = (album != null) &&
                                     (album.length() > 0);
                final boolean validYear = (year != null) &&
                                    (year.length() > 0);
                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with only an album "B" it gives "Song (B)"; with none of the three the
                // title stays bare.
                if (validArtist || validAlbum || validYear) {
                    if (validArtist) {
                        title += " (" + artist;
                        if (validAlbum) {
                            title += ", " + album;
                            if (validYear) {
                                title += ", " + year;
                            }
                        } else if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validAlbum) {
                        title += " (" + album;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += " (" + year;
                    }
                    title += ")";
                }
                // Streams also get their URL, after one space, so "Song (A)" becomes "Song (A) "
                // followed by the URL.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                desc = title;
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Holds the context-menu group (1, 2 or 3) while a permission flow runs; it doubles as the
     * runtime-permission request code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;

    /**
     * Second permission step for setting a sound: needs external-storage write access. Granted
     * already, it finishes at once; otherwise it asks, with an explanation dialog first when the
     * system advises one, and onRequestPermissionsResult completes the request under the same
     * code.
     */
    private void setAsSoundWithPermission(int type, int position) {
        // Stored first, so the dialog listeners and the later permission result can find the
        // request.
        pendingPermissionRequestCode = type;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously
                this.showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // The same listener serves both buttons, so the button code separates
                            // them; anything but OK abandons the request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio71865.this,
                                        new String[]{Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {

                // Request the permission. The result
                // will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    // Can't happen
                    break;
            }
            // The work finished synchronously, so nothing is left pending.
            pendingPermissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the playlist.
        Intent loadIntent = new Intent(
            "com.elrebex.online13.Audio71865.PlaylistManager.action.LOAD", null,
            this, Audio71865_PlaylistManager.class);
        loadIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME",
                            "Audio71865_playlist.json");
        loadIntent.putExtra(
            "com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata and shows the dialog;
     * all view work runs in a runnable posted to handler, so it happens on the main thread
     * whichever thread calls.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        // Cleared before posting, so a state save made before the runnable runs no longer records
        // a lookup in progress.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS_ID);
                    // Null or the shared empty metadata shows only the item title, and the empty
                    // shoutcast text hides that row in onPrepareDialog.
                    if ((metadata == null) ||
                        (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ln = System.getProperty("line.separator");
                        // A non-empty stream title goes under the item title after a blank line,
                        // for example "Radio", separator, separator, "Now Playing".
                        if (metadata.getTitle().length() == 0) {
                            trackInfoTitle = item.title;
                        } else {
                            trackInfoTitle = item.title + ln +
                                             ln + metadata.getTitle();
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        String shoutcastMetadata =
                            getString((metadata.online != 0) ?
                                          R.string.metadata_status_online :
                                          R.string.metadata_status_offline) + ln +
                            getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + ln +
                            getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners) + ln +
                            getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners) + ln +
                            getString(R.string.metadata_bitrate,
                                      metadata.bitrate);
                        trackInfoShoutcast = shoutcastMetadata;
                    }
                    // Emptied so values from an earlier track cannot show, and their rows are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is built once by onCreateDialog; onPrepareDialog refills it each
                    // time showDialog is called.
                    showDialog(Audio71865.DIALOG_TRACK_INFO_ID);
                    // The analytics label depends on whether the URL differs from lastBadHtml.
                    Analytics.trackTrackerEvent("Audio", "Show Track Info",
                                      isNewBadHtml(item.url) ?
                          "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and the service's list, shows the new indicator, stores
     * the mode name under PLAYLIST_MODE and shows the message only when it is non-empty; the menu
     * handlers pass null to stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            // When the service list already holds every item of the local list, including when
            // both are the same object, as after onServiceConnected adopts it, it is not shuffled
            // again; otherwise it gets its own shuffle.
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.containsAll(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator and stores the name
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers must tell OK from Cancel by the button
        // code they receive.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, and while
     * lastBadHtml is null every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks that a cached file with the given name exists.
     */
    private boolean hasCachedFile(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the path the service gives for it. CacheSyncTask calls this from its worker
        // thread.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * First permission step for setting a sound: explains the need, then on OK opens the system
     * write-settings screen with request code 50, which onActivityResult handles; refusal or
     * cancel abandons the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequestCode = type;
        pendingTrackIndex = position;
        //Ask the user for permission to write settings; first show a
        // dialog explaining why.
        this.showConfirmDialog(getString(R.string
                                                 .write_settings_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(
                                             DialogInterface dialog,
                                             int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Start the activity for the
                                                     // result
                                                     Intent writeSettingsIntent = new Intent(
                                                         android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                     // The package URI makes the settings screen open for
                                                     // this app rather than a list of apps.
                                                     writeSettingsIntent.setData(
                                                         Uri.parse(
                                                             "package:com.elrebex.online13"));
                                                     startActivityForResult(
                                                         writeSettingsIntent,
                                                         50);
                                                     // Wait for onActivityResult()
                                                     break;
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // Forget the pending request
                                                     pendingPermissionRequestCode =
                                                         -1;
                                                     pendingTrackIndex =
                                                         -1;
                                                     break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget the pending request
                        pendingPermissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is created lazily and reused, with its text swapped for each message; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Update the accent color based on the theme and swatch
     *
     * @param accent The accent color, or -1 to take it from the
     *               toolbar theme.
     */
    private void applyToolbarTheme(int accent) {
        // With -1 the accent comes from the toolbar theme's primary text color, and accentColor
        // keeps its old value when no such theme resolves. Play, pause, previous, next, the title
        // and both times get the accent; the shuffle and repeat icons get iconColor, which the
        // indicator methods may recolor whenever a mode is shown again.
        if (accent == -1) {
            // Using swatch
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = accent;
            }
        } else {
            // Using preselected theme
            accentColor = accent;
        }
        // Calculate the icon color.
        iconColor = accentColor;
        // The icon color starts as the accent and is replaced by the theme's secondary text color,
        // passed the accent, whenever the toolbar theme resolves.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // Set the colors of the buttons and text views on the Activity.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track currently selected in the list view as a
     * ringtone, an alarm (if supported), or a notification sound,
     * depending upon type.
     */
    private void setAsSound(int position, int type) {
        // Checks, in order: storage mounted, playlist present, a valid item at the position, not a
        // live stream, and phone capability for a ringtone (type 1); each failure shows its own
        // long toast. On success the item, playlist folder and type go to SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState())) {
            Toast.makeText(this,
                           getString(R.string
                                         .unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                // An out-of-range position leaves item null and shows the could-not-get-item
                // toast.
                if (playlist.hasIndex(position)) {
                    item = playlist.get(position);
                }
                if (item == null) {
                    Toast.makeText(this,
                                   R.string
                                       .error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                } else {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(
                                           R.string
                                               .unable_to_set_live_stream,
                                           getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == 1)) {
                        Toast.makeText
                                 (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates; every broadcast is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elrebex.online13.broadcast.STATE_CHANGED".
                equals(action)) {
                String state = intent.getStringExtra(
                    "com.elrebex.online13.extra.STATE");
                intent.getIntExtra(
                    "com.elrebex.online13.extra.PLAYER_TYPE",
                    0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A full refresh also schedules progressUpdater, since the track now runs.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A track is loading: show its title, reset position to zero and stop any
                    // pause blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears a real title on stop but leaves the no_track placeholder, so a
                        // stopped player still shows that text.
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string
                                                             .no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                }
                // Rows are redrawn so each track's playing state matches the new service state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".
                equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from the service's duration.
                    int usPosition = intent.getIntExtra(
                        "com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(usPosition);
                    String curString = TimeFormatter.format(usPosition);
                    setCurrentTimeText(curString);
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".
                equals(action)) {
                String text = intent.getStringExtra(
                    "com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string; when the service is
                // stopped, a real title is replaced by an empty string, matching the Stopped
                // branch above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.
                            PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string
                                                             .no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".
                equals(action)) {
            } else if ("com.elrebex.online13.broadcast.ERROR".
                equals(action)) {
                // An error message takes the title slot; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra(
                    "com.elrebex.online13.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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
            if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elrebex.online13.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a failed load triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // True only when the service exists and either has no playlist or one matching the
                // current local list; it is computed before the local list is replaced, so it
                // compares against the old one.
                boolean serviceNeedsPlaylist =
                    !((audioService == null) ||
                      ((audioService.getPlaylist() != null)
                       &&
                       !audioService.getPlaylist().matches(playlist)));
                // The stored modes are copied onto the loaded list, so preferences win over
                // whatever the saved file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist defaultPlaylist =
                    Audio71865_PlaylistManager.getLoadedPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list to the service, keeping its current track, before the adapter
                    // is rebuilt from it.
                    playlistReceiveHelper(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves at once, which also publishes the list to the manager through
                    // setLoadedPlaylist.
                    savePlaylist();
                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                            // Don't play!
                        audioService.startIndex = 0;
                    }
                    // Rebuilds the controls from the service after the hand-over and resumes
                    // blinking if the service is paused on this list.
                    refreshPlaybackUi();
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.
                            PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist was not loaded, but the Activity is
                // present.
                expandPlaylist();
            } else if ("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The playlist was expanded and the Activity is
                // present.
                boolean serviceNeedsPlaylist =
                    !((audioService == null) ||
                      ((audioService.getPlaylist() != null)
                       &&
                       !audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist defaultPlaylist =
                    Audio71865_PlaylistManager.getLoadedPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistReceiveHelper(playlist);
                    setupPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                            // Don't play!
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // An error occurred.
                String statusName = intent.getStringExtra(
                    "com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error stops the spinner; save and load errors change
                    // nothing here.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(
                            statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly received playlist to the audio service, keeping
     * the current track and playback state when the service is
     * playing an equivalent playlist.
     */
    private void playlistReceiveHelper(Playlist newPlaylist) {
        // Keeps the service's current track and playback state when a new list arrives. If the
        // service list is neither the local list nor a match for the new one, the method returns
        // without handing anything over; otherwise the service's position is found in the new list
        // before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameList(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service list's index still points at the service's current item, that
                    // index number is applied to the new list; otherwise the current item is
                    // searched for in the new list by item, then by URL. For example, index 4 on
                    // the playing track gives setCurrentIndex(4) when the new list has an index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current index untouched.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows render the right state at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background task to synchronize the cache service's item
     * states with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The current activity.
         */
        Audio71865 activity;

        /**
         * Perform the background processing. For each track, update
         * the cached status as needed. If the audio service is
         * bound, manage the currently playing item.
         * @param params No parameters
         * @return true if anything changed so that displays can be
         * updated.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Only signals that rows need redrawing; onPostExecute refreshes the adapter and
            // nothing is saved here.
            boolean needsSave = false;
            if ((activity.playlist != null) &&
                (activity.cacheService != null)) {
                // Evaluated once per run, so a storage or network change during the loop is only
                // seen by the next run.
                boolean canKeepCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isCachingAllowed();

                if (activity.audioService != null) {
                    // When the service is not playing this list, an empty item stands in for the
                    // current one, so no track below is treated as playing.
                    boolean isPlayingList =
                        activity.playlist.matches(activity
                                                       .audioService
                                                       .getPlaylist());
                    AudioItem currentItem = isPlayingList
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked per track, so the cancel issued from onStop ends the loop at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService
                                    .isInCache(fromUri)) {
                                CacheItem cacheItem =
                                    activity.cacheService
                                        .getItem(fromUri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is no longer available, loses the mark.
                                if (cacheItem.downloaded) {
                                    boolean keep = canKeepCache &&
                                        activity.hasCachedFile(cacheItem.fileName);
                                    if (!keep) {
                                        // No longer permissible to keep
                                        activity.cacheService
                                            .setDownloaded(fromUri, false);
                                        needsSave = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the mark gets the mark when the
                                    // file exists, else is reset to NONE; both cases count as a
                                    // change.
                                    CacheItem.CacheState state =
                                        cacheItem.state;
                                    if (state == CacheItem
                                                     .CacheState.DOWNLOADED) {
                                        boolean hasFile = canKeepCache &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                        if (hasFile) {
                                            activity.cacheService
                                                .setDownloaded(fromUri, true);
                                        } else {
                                            // The cache may have
                                            // been cleared out.
                                            activity.cacheService
                                                .setStatus(fromUri, CacheItem
                                                                    .CacheState
                                                                    .NONE);
                                        }
                                        needsSave = true;
                                    }
                                }

                                // Set the cache item's status.
                                // If the reason the item is playing or
                                // streaming cannot be verified, set it
                                // to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                // With caching allowed, a QUEUED record starts downloading unless
                                // it cannot be cached or is a live stream; otherwise a PLAYING or
                                // STREAMING record for a track the service is not playing from
                                // this list is set to STOPPED.
                                if (canDownload &&
                                    (state ==
                                        CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService
                                            .downloadFile(item.url);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlayingList
                                            ||
                                            !isPlaying) {
                                            activity.cacheService
                                                .setStatus(fromUri,
                                                   CacheItem
                                                       .CacheState.STOPPED);
                                            needsSave = true;
                                        }
                                    }
                                }
                            }
                            // Update the status of the playing track.
                            if (isPlayingList && isPlaying) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService
                                            .setStatus(fromUri, CacheItem
                                                            .CacheState
                                                            .STREAMING);
                                    } else {
                                        // Playing a locally cached file
                                        activity.cacheService
                                            .setStatus(fromUri, CacheItem
                                                            .CacheState
                                                            .PLAYING);
                                    }
                                    needsSave = true;
                                } else if (activity.audioService
                                           .isPaused()) {
                                    activity.cacheService
                                        .setStatus(fromUri, CacheItem
                                                        .CacheState
                                                        .PAUSED);
                                    needsSave = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file checks run; playing
                    // states are left unchanged.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.cacheService
                                    .isInCache(fromUri)) {
                                CacheItem cacheItem =
                                    activity.cacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean keep = canKeepCache &&
                                        activity.hasCachedFile(cacheItem.fileName);
                                    if (!keep) {
                                        // No longer permissible to keep
                                        activity.cacheService
                                            .setDownloaded(fromUri, false);
                                        needsSave = true;
                                    }
                                } else {
                                    CacheItem.CacheState state =
                                        cacheItem.state;
                                    if (state == CacheItem
                                                     .CacheState.DOWNLOADED) {
                                        boolean hasFile = canKeepCache &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                        if (hasFile) {
                                            activity.cacheService
                                                .setDownloaded(fromUri, true);
                                        } else {
                                            // The cache may have
                                            // been cleared out.
                                            activity.cacheService
                                                .setStatus(fromUri, CacheItem
                                                                    .CacheState
                                                                    .NONE);
                                        }
                                        needsSave = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(needsSave);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Handle the completion of the background processing.
         * @param result true if one or more items had their status
         * changed. If the background task was cancelled, do nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled run leaves the adapter alone even if it found
            // changes.
            Boolean needsSave = (Boolean)result;
            if (!isCancelled()) {
                if (needsSave) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Implements the PlaylistAdapter.OnTrackClickListener interface.
     * Play the track that was clicked.
     * @param position the adapter position that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView gives for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        // Play the track
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics
            .sendEvent("Audio",
               "Play", "Audio71865");
    }

    /**
     * Plays the track at the given position through the audio
     * service, binding to the service if needed.
     * @param position The position of the track to play.
     */
    private void playTrack(int position) {
        // Moves the local cursor, then asks the service to play that index. Nothing starts while
        // the service is not connected, because the intent is only sent when audioService is set.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                // The service is given the local list before the play request, so the index refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);
                Intent permissiblePlayIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this,
                    audioService
                        .getClass());
                permissiblePlayIntent.putExtra(
                    "com.elrebex.online13.extra.TRACK_INDEX",
                    position);
                startService(permissiblePlayIntent);
                // Nulling the cached title view makes refreshPlaybackUi take the title from the
                // service, since it rewrites the title whenever that view is null.
                trackTitleView = null;
                // Binding with the play intent starts the service if it is not running; the
                // connection callback later refreshes the UI.
                if (!serviceBound) {
                    // Binding launches the service if it is not yet
                    // running.
                    bindRequested = true;
                    bindService(
                        permissiblePlayIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /* Called by PlaylistAdapter when a context menu is opened for
       a list item. */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        // Adds entries only for a valid position: track info (group 6) when the item exists, then
        // ringtone (group 1, only with phone capability), notification (2), alarm (3) and share
        // (4). Each item id is the track position, which onContextItemSelected reads back.
        if ((playlist != null)) {
            if (playlist.hasIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(
                        6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(
                        R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    contextMenu.add(1,
                                    position, 0,
                                    R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2,
                                    position, 0,
                                    R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3,
                                    position, 0,
                                    R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4,
                                    position, 0,
                                    R.string.audio_context_menu_share);
                }
            }
        }
    }

    /* Called by the activity when a context menu selection is made
       for a list item. The item ID is the track position. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Dispatches on the group id and treats the item id as the track position; ids of -1 and
        // unknown groups go to the superclass. Groups 11 to 19 are handled as well, though
        // populateContextMenu here adds only groups 1, 2, 3, 4 and 6.
        boolean handled = false;
        int position = menuItem.getItemId();
        if (position != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_GET_PROGRESS_ID);
                        }
                    }
                    break;
                // Settings write access is checked before the storage permission, so a sound is
                // set only after both steps pass.
                case 1:
                    if (ringtoneEnabled) {
                        // If there is already permission, just do it!
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        // If there is already permission, just do it!
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        // If there is already permission, just do it!
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.get(position);
                            if (track != null) {
                                // describeTrack builds the text; an empty result falls back to the
                                // app name in the listening_to string.
                                String stringToShare = describeTrack(track);
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(R.string.listening_to,
                                                              AppNames.getName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: builds a pending play intent carrying the track index,
                // playlist id, manager prefix, title and a pending reload of the playlist, and
                // gives it to the cache service to fire after the download.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if ((item != null) && item.isCacheable() && !item.trackType.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct from earlier ones with the same target.
                            int requestCode = IdGenerator.next();
                            Context context = this;
                            Playlist usPlaylist = playlist;
                            String trackTitle = item.title;
                            Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY",
                                                           null, context, AudioService.class);
                            playIntent.putExtra(
                                "com.elrebex.online13.extra.TRACK_INDEX",
                                position);
                            playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE",
                                                0);
                            if (usPlaylist != null) {
                                playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID",
                                                    usPlaylist.id);
                            }
                            playIntent.putExtra(
                                "com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71865_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra(
                                    "com.elrebex.online13.extra.TITLE",
                                    trackTitle);
                            }
                            Intent loadRefreshIntent = Audio71865_PlaylistManager.
                                createLoadIntent(this, "Audio71865_playlist.json");
                            PendingIntent pendingLoadRefresh = PendingIntent.getService(
                                this, IdGenerator.next(), loadRefreshIntent, 0);
                            playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                                pendingLoadRefresh);
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                context, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent with autoplay set starts the service with the
                                // same pending intent.
                                if (cacheService != null) {
                                    // Cache service is already running.
                                    cacheService.download(item.url, false, true,
                                                         playPendingIntent);
                                } else {
                                    // Start the cache service to download and play the item.
                                    Intent serviceIntent =
                                        new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService
                                                                                      .class);
                                    serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
                                                           item.url);
                                    serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY",
                                                           true);
                                    serviceIntent.putExtra(
                                        "com.elrebex.online13.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Audio", "Play", "Audio71865");
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: no autoplay, and live or non-cacheable items are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if ((item != null) && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.url);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService
                                                                                  .class);
                                serviceIntent.putExtra(
                                    "com.elrebex.online13.extra.FROM_URI",
                                    item.url);
                                serviceIntent.putExtra(
                                    "com.elrebex.online13.extra.AUTOPLAY",
                                    false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; with no binding the request is dropped.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71865");
                    break;
                // Pause and stop act only when the service plays this list and the position is
                // playable there.
                case 16:
                    if (audioService != null) {
                        boolean isCurrent =
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist());
                        if (isCurrent && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                                       null, this, audioService
                                                                       .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrent =
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist());
                        if (isCurrent && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                                       null, this, audioService
                                                                       .getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds a track: when it is the service's current list, the player seeks to zero
                // and the cache progress is reset; otherwise only the stored cache progress is
                // reset, and rows redraw when either happened.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if (playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or by starting it with a
                // DELETE intent for the URL.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.url);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.elrebex.online13.AudioCache.action.DELETE",
                                               null, getApplicationContext(), AudioCacheService
                                                                                  .class);
                                serviceIntent.putExtra(
                                    "com.elrebex.online13.extra.FROM_URI",
                                    item.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Called when the Activity starts.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // theme is applied last so every control exists when it is colored.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71865_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view; no null check follows.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppNames.getAppNameId(this);
        }

        boolean fetchTrackInfo = false;
        // fetchTrackInfo becomes true when the dialog was showing or a lookup was pending, which
        // makes the playlist reload with no age allowance below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                                   .getBoolean(SHOW_TRACK_INFO_KEY);
            fetchTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState
                              .getString(TRACK_INFO_7_HTML_KEY);
            trackInfoItem = savedInstanceState
                                .getParcelable(TRACK_INFO_TO_GET_KEY);
            fetchTrackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState
                                 .getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState
                                 .getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState
                                  .getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState
                                .getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState
                                     .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState
                                       .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState
                                   .getInt(TRACK_INFO_SCROLL_Y_KEY,
                                           0);
            statusText = savedInstanceState
                             .getString(STATUS_TEXT_KEY);
            // Restores the title text as it was before recreation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady =
                savedInstanceState
                    .getBoolean(REFRESH_PROGRESS_REQUEST_KEY);
            needRefreshAction = savedInstanceState
                                    .getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState
                                     .getBoolean(PLAYLIST_CAN_EXPAND_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Taken only on a fresh start, so recreation does not replay the launch request.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_EXTRA, -1);
            }
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_INTENT_EXTRA, false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is loaded through it and
        // any other is built from the resource arrays here.
        if (!Audio71865_PlaylistManager.isLoading(this)) {
            // Create and load the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio71865_track_types,
                                                 R.array.Audio71865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; restoring track info forces
                // 0, so the manager reloads at once.
                long maxAge = 1 * 24 * 60 * 60 *
                              1000; // One day
                if (showingTrackInfo || fetchTrackInfo) {
                    // Reload at once if track info is being restored.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key and id are set in expandPlaylist, so both paths describe the same
                // list.
                expander.key = "Audio71865/playlist_497626_529499_71865";
                Playlist.PlaylistExpander filled = expander.withResources(this,
                              R.array.Audio71865_track_files,
                              R.array.Audio71865_track_titles,
                              R.array.Audio71865_track_descriptions,
                              R.array.Audio71865_track_types);
                filled.type = Playlist.PlaylistType.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                setupPlaylistList();
            }
        } else {
            // The playlist manager is already loading the playlist;
            // show progress if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio71865_track_types,
                                     R.array.Audio71865_track_files);

                // If the playlist is expandable, always display the
                // refresh action.
                needRefreshAction = playlistExpandable;
            }
            if (Audio71865_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation.
        WindowManager windowMgr =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the accent from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Modes live in this named file, while savePlaybackState and setupPlaylistList use
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
            "com.elrebex.online13.AudioActivity",
            Application.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name wins, with OFF when nothing is stored; the playlist, then the service, are
     * consulted only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString(
                "PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL shows the plain shuffle icon in the icon color; SHUFFLE keeps the current
            // drawable and switches to the accent.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
            // accent, and ALL_TRACKS the repeat icon in the accent; the final color filter decides
            // the shown color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; setupPlaylistList scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstKnownVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstKnownVisibleItem == -1) {
                firstKnownVisibleItem = 0;
            }
            SharedPreferences sharedPref = getPreferences(Application.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor ed = sharedPref.edit();
                if (ed != null) {
                    ed.putInt(
                        "listIndex",
                        firstKnownVisibleItem);
                    if (playlist != null) {
                        ed.putString(
                            "playerState",
                            playlist.playbackState.name());
                        ed.putInt("currentTrack",
                                  playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service and local list both exist and the service's list matches the
     * local one; most UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) &&
               playlist.matches(audioService.
                              getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * No telephony service counts as having one; PHONE_TYPE_NONE, as on a device without a phone
     * radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
               (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh entry's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshProgress() {
        boolean usStartYet = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                refreshItem);
            usStartYet = false;
        }
        startProgressWhenReady = usStartYet;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service is absent or plays another
     * list, everything resets to zero and no_track; otherwise it sets the range, title, position
     * and duration and attaches the seek listener.
     */
    private void refreshPlaybackUi() {
        // Looked up on each call, because onStop nulls the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when the view must be found
                    // again or the placeholder is showing, so an error message stays until then.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    String curString = "0:00";
                    int usCurPosition = audioService.getPosition();
                    // A -1 position shows as 0 and "0:00".
                    if (usCurPosition != -1) {
                        seekBar.setProgress(usCurPosition);
                        curString = TimeFormatter.format(usCurPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(curString);
                    String totalString = "0:00";
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        totalString = TimeFormatter.format(trackDuration);
                    }
                    setTotalTimeText(totalString);
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs one second later and keeps itself
                        // going.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                            SeekBar seekBar, int progress,
                            boolean fromUser) {
                            // Only user drags seek, and only when the service plays this list;
                            // programmatic progress changes are ignored.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                        TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(
                            SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(
                            SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates position and time once a second while the service plays; the chain ends when
     * playback stops, the service is gone or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int usCurPosition = audioService.getPosition();
                    if (usCurPosition != -1) {
                        seekBar.setProgress(usCurPosition);
                        String curString =
                            TimeFormatter.format(usCurPosition);
                        setCurrentTimeText(curString);
                    } else {
                        seekBar.setProgress(usCurPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * last saved row, then performs any pending auto-play once the service is present.
     */
    private void setupPlaylistList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // Create a new playlist adapter
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                                                          playlist,
                                                          R.layout
                                                              .audio_list_row_audio71865));
        } else {
            // Swap in a new playlist
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.
                                                              getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set the list to show where we last were
        int lastListIndex = 0;
        SharedPreferences sharedPref = getPreferences(Application.MODE_PRIVATE);
        if (sharedPref != null) {
            lastListIndex = sharedPref.getInt(
                "listIndex",
                0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isTrackListedChanged = !playlist.matches(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or paused on a different
                // list. For example, autoPlayTrack 2 with the service paused on this same list
                // plays nothing, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && isTrackListedChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // When the activity first starts, we should not automatically play an item unless:
                //   1. The service is idle (playback is stopped)
                //   or
                //   2. The track list has changed.
                // If the service is paused and the track list has not changed, we will not auto-play.
                boolean isTrackListedChanged = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isTrackListedChanged)) {
                    playTrack(0);
                }
            }
            // Reset only when the service is present, so a pending request survives until a later
            // call finds it.
            pendingAutoPlay = false;
        }
    }

    /**
     * Publishes the list to the manager's static slot before the SAVE intent goes out, naming the
     * same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the playlist.
        Intent saveIntent = new Intent(
            "com.elrebex.online13.Audio71865.PlaylistManager.action.SAVE",
            null, this, Audio71865_PlaylistManager.class);
        saveIntent
            .putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME",
                      "Audio71865_playlist.json");
        Audio71865_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a list built without the
     * arrays, carrying the stored modes, is published first, then the arrays' ids, the file name
     * and save-after-expanding are sent. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elrebex.online13.Audio71865.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Audio71865_PlaylistManager.class);
        // Describe the playlist to expand
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio71865/playlist_497626_529499_71865";
        playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio71865_PlaylistManager
            .setLoadedPlaylist(
                playlistExpander.build());

        // Initialize the parameters
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71865_track_files);
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71865_track_titles);
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71865_track_descriptions);
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71865_track_types);
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILENAME",
                "Audio71865_playlist.json");
        expandIntent
            .putExtra(
                "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // Refresh the playlist
        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Accepts sound types 1, 2 and 4 and throws IllegalArgumentException for any other, so menu
     * group 3 must be mapped to 4 before calling.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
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
     * statusText is recorded even when the view cannot be found, so later comparisons still see
     * the latest text.
     */
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        final int playVisibility;
        final int pauseVisibility;
        // The pause button shows only when playing and the service plays this list; playing
        // another list still shows play.
        if (!(playing && isPlayingCurrentPlaylist())) {
            playVisibility = View.VISIBLE;
            pauseVisibility = View.GONE;
        } else { // Playing
            playVisibility = View.GONE;
            pauseVisibility = View.VISIBLE;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Forces the time back to visible, so a stop mid-blink never leaves it hidden; with no
        // time view known, the blinker keeps running.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns 'Audio' for purposes of tracking in the events
     * database
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71865_activity_title);
    }

    /**
     * This is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The Audio activity shows a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // The superclass helper decides from this activity and the "material" argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_GET_PROGRESS_ID = 3;

    /**
     * Play, Pause, Previous, Next
     *
     * @param view The button that was pushed
     */
    @Override
    public void onClick(View view) {
        // Transport buttons: play hands the local list to the service and plays its current index
        // (0 with no playlist); previous and next go to the service when it plays this list, and
        // otherwise only move the local cursor and redraw rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent permissiblePlayIntent = new Intent(audioService.getPlayAction(),
                                                              null, this, audioService
                                                                              .getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    permissiblePlayIntent.putExtra(
                        "com.elrebex.online13.extra.TRACK_INDEX",
                        currentIndex);
                    permissiblePlayIntent.putExtra(
                        "com.elrebex.online13.extra.PLAYER_TYPE",
                        0);
                    startService(permissiblePlayIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics
                        .sendEvent("Audio",
                                          "Play", "Audio71865");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.
                                                                getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.
                                                                getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null, this, audioService
                                        .getClass());
                    startService(intent);
                } else  {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio71865.this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService
                                        .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio71865.this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode newMode = null;
                // Toggles between the two modes, showing a toast for the new one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode newMode = null;

                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // when access was granted and a request is parked, it moves on to the storage step,
        // otherwise the request is dropped.
        if (requestCode == 50) {
            // Returning from the WRITE settings permission request.
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionRequestCode,
                                             pendingTrackIndex);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the track info dialog and the progress dialog shown
     * while track info is fetched.
     *
     * @param id   The Dialog id.
     * @return The Dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs once: the track-info dialog, whose inflated view is kept
        // in trackInfoView for onPrepareDialog and for saving its scroll, and the indeterminate
        // progress dialog shown during a lookup.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // This loads and does the work of initializing
                // trackInfoView as it is needed.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info,
                    null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                    this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(
                                  DialogInterface dialog,
                                  int whichButton) {
                                  // Closing by OK or cancel clears the flag, so recreation does
                                  // not show the dialog again.
                                  showingTrackInfo = false;
                              }
                          })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_TRACK_INFO_GET_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling waits for nothing: the task is cancelled, the lookup
                        // forgotten and the dialog discarded so it is built anew next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GET_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Update the dialog if needed.
     *
     * @param id     The Dialog id.
     * @param dialog The Dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Track info: each optional row hides its heading, line and text together when the value
        // is null or empty, and a missing title shows track_has_no_title. Progress: starts the
        // lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View headingView = null;
                    View lineView = null;
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string
                                              .track_has_no_title);
                    }
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(title);
                    }
                    headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView
                                .setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    lineView =
                        trackInfoView.findViewById(R.id.description_line);
                    textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView
                                scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id
                                                                           .scrollview);
                            // Posted so the scroll happens after the newly set text is laid out;
                            // scrolling at once could be clamped to the old height.
                            if (scrollView != null) {
                                scrollView
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_GET_PROGRESS_ID:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream fetches stream metadata unless its URL equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (item.trackType.isLiveStream()) {
                        // Fetch unless this URI is the last one whose
                        // 7.html was bad.
                        if (isNewBadHtml(item.url)) {
                            // Kept set while the task runs, so onSaveInstanceState records a
                            // lookup in progress.
                            trackInfoItem = item;
                            MetadataTask.AudioListener fetchee = new Audio71865_StreamInfoListener(this, item);
                            // Fetch the shoutcast metadata on a
                            // background thread
                            MetadataTask task = new MetadataTask(fetchee);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Fetch the metadata on a background thread
                        trackInfoItem = item;
                        TrackInfoCallback fetchee = new Audio71865_TrackInfoListener(this, item);
                        // Bundled tracks are read from the app's assets through a file descriptor;
                        // other tracks are inspected by URL.
                        if (item.isLocal()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fetchee);
                            infoTask = assetTask;
                            // Start the task on the file
                            // descriptor.
                            try {
                                String fromUri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path, so folder
                                // "audio" and URL "a.mp3" open "audio/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    fromUri =
                                        folder + "/" + fromUri;
                                }
                                // openFd throws IOException for a missing asset. The catch below
                                // still opens the info dialog, with the item's title and
                                // description.
                                AssetFileDescriptor fd = getAssets().openFd(fromUri);
                                assetTask
                                    .execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask =
                                    null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio71865_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Start the task from the URL.
                            StreamInfoTask task = new StreamInfoTask(fetchee);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to look up, as when a restored dialog id outlives its item, shows
                    // the failure runnable and logs an analytics error.
                    if (handler != null) {
                        handler.post(new Audio71865_TrackInfoFailure(this));
                    }
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Save the activity state.
     * @param outState Bundle in which the state is to be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is read from the live view only while the dialog shows; otherwise no
        // scroll is saved and onCreate restores 0.
        super.onSaveInstanceState(outState);
        // Save UI state
        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_TO_GET_KEY,
                                   trackInfoItem);
        }
        outState.putString(TRACK_INFO_7_HTML_KEY,
                           lastBadHtml);
        outState.putBoolean(SHOW_TRACK_INFO_KEY,
                            showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                    TRACK_INFO_SCROLL_Y_KEY,
                    trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY,
                           trackInfoTitle);
        outState
            .putString(TRACK_INFO_ALBUM_KEY,
                       trackInfoAlbum);
        outState
            .putString(TRACK_INFO_ARTIST_KEY,
                       trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY,
                           trackInfoYear);
        outState
            .putString(TRACK_INFO_SHOUTCAST_KEY,
                       trackInfoShoutcast);
        outState
            .putString(TRACK_INFO_DESCRIPTION_KEY,
                       trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_REQUEST_KEY,
                            startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY,
                            needRefreshAction);
        outState.putBoolean(PLAYLIST_CAN_EXPAND_KEY,
                            playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance's data; onPause resets the
        // flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This activity's layout, which holds the recycler, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    protected void onStart() {
        // Binds to the audio and cache services, registers the three local receivers and refreshes
        // the controls; each registration happens only when its field is null, matching onStop's
        // unregister-and-null.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service if not already bound
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.elrebex.online13.audio.action.START",
                null, this, AudioService
                                .class);
            bindIntent.putExtra(
                "com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(
                bindIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the connection callback, so this bind is skipped only
        // after a completed connection.
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //  Register a local broadcast receiver to get notification of audio service state changes
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver tells apart.
            IntentFilter filter = new IntentFilter(
                "com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                                         filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                                         filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date straight away, before any service connection arrives.
        refreshPlaybackUi();
    }


    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services and unregisters the receivers, so no callback reaches a
        // stopped activity.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio71865_PlaylistManager.
                     isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind when stopped.
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so later lookups find the current views again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any spinner and clears the pending request, so a stopped activity does not
        // restart it later.
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                          (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the app bar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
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
        // Keeps the refresh entry only when the playlist supports refreshing, and starts a spinner
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            // No refresh option for the current playlist format
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Handle menu item clicks. These can occur from either the menu
     * (popped up from the hardware menu button) or the app bar (always
     * showing at the top of the view).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the rest, and the shuffle items deliberately left
        // unhandled, go on to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String textToShare = "";
                // With a service track, the text is the listening_to title plus the URL for
                // streams; the no_track placeholder is never shared. Otherwise the local current
                // track is described, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String description = audioService.getTrackTitle();
                    if ((description != null) && (description.length() > 0) &&
                        !description.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, description);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isStream()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += item1.url;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        textToShare = describeTrack(playlist.getCurrent());
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                                            AppNames.getName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(share);
            }
            break;
            case R.id.goto_current_track: {
                // Scrolls the service's current track to the top of the list, or shows
                // no_current_track when the service is not playing this list.
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this,
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.
                                                               getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The visible position is saved before expanding, so the list can return to it
                // once the rebuilt playlist arrives.
                savePlaybackState();
                // Refresh the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(
                    "Audio",
                    "Refresh",
                    "Audio71865");
                Analytics
                    .trackTrackerEvent("Audio",
                                      "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // handled stays false, so the superclass also receives these items after the mode is
            // applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the current activity is being paused.
     */
    @Override
    protected void onPause() {
        // Always call the superclass method first
        super.onPause();
        // Saves list position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from setAsSoundWithPermission and map to sound types 1, 2 and 4; a
        // grant finishes the request, a refusal does nothing, and other codes go to the
        // superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                    && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                    && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                    && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                // Other 'case' lines to check for other
                // permissions this app might request.
                super.onRequestPermissionsResult(requestCode,
                                                       permissions,
                                                       grantResults);
                break;
        }
        // Regardless of the outcome, do not save this request
        pendingPermissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded status expands again; a saved status reloads with a one-day age limit
        // (86,400,000 ms); any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus refreshStatus =
                Audio71865_PlaylistManager.readStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (refreshStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 *
                                              1000); // One day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a lookup from delivering results to a destroyed activity; the item is
        // cleared either way.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the toolbar swatch color to the music controls and
     * updates the accent colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int themeColor) {
        // A swatch of -1 leaves the controls' background unchanged; the theme color, which may
        // itself be -1, goes on to applyToolbarTheme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes, so the menu always reflects
        // preferences rather than the service.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
