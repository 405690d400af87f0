/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * The playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio71852_PlaylistManager service, whose results come back as local broadcasts that swap in the
 * new playlist, share it with the playback service and redraw the list. onStart binds both
 * services and registers the broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so most handlers must cope with audioService or cacheService being null. Long-pressing a track
 * offers ringtone, notification and alarm setting behind a write-settings then storage permission
 * chain, sharing, cache actions and a track info dialog. Shuffle and repeat choices persist in
 * shared preferences and are reapplied to each newly loaded playlist.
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
 * Activity behind the audio list screen; it listens to row taps and row context menus through the
 * two PlaylistAdapter callbacks and to control buttons through View.OnClickListener, all routed to
 * onItemClick, populateContextMenu and onClick below.
 */
public class Audio71852 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
        {

    /**
     * Resource id of the app name used in fallback share text; -1 means not yet looked up, and
     * onCreate fills it in.
     */
    int logoResId = -1;

    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * dialog, the system settings screen or the runtime permission prompt is open; -1 in both
     * means nothing is pending, and each path that finishes or declines resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True between the cache service connecting and onStop unbinding it; onStart checks it to
     * avoid binding a second time.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with files and playback state; started on each
     * cache service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    private AudioCacheService cacheService;

    private PlayerType playerType = PlayerType.STREAM;
    private static boolean enabledFlag = true;

    private Toast toast = null;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound is true once the connection has delivered the service; bindRequested is set as
     * soon as bindService is called, so onStart and playTrack do not bind again while the
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * needRefresh decides whether the options menu keeps the refresh item; progressWhenReady
     * records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded by
     * the playlist manager rather than built directly; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist currently shown; it is replaced by each load or expand broadcast and may be swapped
     * for the service's own instance when both hold the same list.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Last text placed in the title view; it survives configuration changes through the saved
     * state and is compared with the no-track string to tell whether a real title is showing.
     */
    private String statusText;

    private final Handler handler = new Handler();
    private boolean retainedInstance;
    private boolean autoPlayPending;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private AudioCache infoLoader;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once the
     * playlist and service are both ready, either on service connection or in refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service binding; on connect it reconciles the activity's playlist with
     * the service's and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            // The service instance is reached through the binder's serviceRef; the field stays
            // null-checked below because the reference can yield null.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons up to date before the playlist
            // reconciliation, and starts the blinking time display if this activity's playlist is
            // the one paused in the service.
            updatePlayerState();
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist in the service yet, this activity's list is handed over without
                // starting playback (play-on-load off, start index 0).
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else {
                    // When the service already holds a matching list, the activity adopts the
                    // service's instance so current index and playback state are shared, and the
                    // adapter is pointed at it; a non-matching service list is left untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launching intent takes precedence over a plain auto-play
                // request, which starts at track 0; both flags are cleared so the request runs
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read from preferences, not from the service, so they reflect the
            // user's last choice even if the service held other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding; on connect it chooses the shared cache file, folds in
     * this activity's own cache file, then starts a fresh reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            // The file must be selected before the merge so the merged records land in the shared
            // cache file.
            cacheService.selectFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio71852_cache.dat");

            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio71852.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped with the cache binding.
            infoLoader = null;
        }
    };
    /**
     * Toggles the current-time label between visible and invisible on each tick, giving the paused
     * display its blink; stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );
    /**
     * Refreshes seek bar and current time from the service, then reposts itself on the seek bar
     * one second later for as long as the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String currentTime;
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(progress);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the title followed by any of artist, album and year in parentheses,
     * with a stream's URL appended, all wrapped in the listening_to string. Example: title Song,
     * artist A, no album, year 1999 gives Song (A, 1999); for a stream at u it becomes Song (A,
     * 1999) u. An item with no title yields just its URL, and a null item or one with neither
     * yields an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                nowPlayingText = trackTitle;
                // The comma layout depends on which parts exist: album alone gives (album), album
                // and year give (album, year), year alone gives (year).
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            }
            else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Sets a sound for the track after making sure external storage may be written. Without the
     * permission it either explains first, with OK continuing to the system prompt, or prompts at
     * once; in both cases the request id doubles as the permission request code so
     * onRequestPermissionsResult can finish the job. With permission already granted it acts
     * immediately and clears the pending request.
     */
    private void handleStoragePermission(int requestId, int trackIndex) {
        pendingRequestType = requestId;
        pendingRequestValue = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is passed as the request code because
                                        // this listener runs later, after the method has returned.
                                        ActivityCompat.requestPermissions(Audio71852.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // Cancel and any other button drop the pending request, so a
                                    // later permission result does nothing for it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }

            // Returns before the switch: the actual setting happens only after the permission
            // answer arrives.
            return;
        }

        // Request ids 1, 2 and 3 map to ringtone, notification and alarm; any other id sets
        // nothing and only clears the pending state.
        switch (requestId) {
            case 0x01:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 0x02:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 0x03:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; maxAgeMillis is passed
     * through as the accepted age, and the outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "com.elrebex.online13.Audio71852.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71852_PlaylistManager.class);
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71852_playlist.json");
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * URL for which the stream info page last failed; isNewTrackInfo compares against it to skip a
     * repeat metadata fetch, and it is kept across configuration changes. Marked volatile as it
     * may be written off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * showingTrackInfo records that dialog 2 is open and is cleared by its OK or cancel; the
     * trackInfo strings hold its content so it can be rebuilt after a configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 is up; non-null means a lookup is in
     * progress and is saved under GettingTrackInfo so it can resume.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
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
        removeDialog(2);
    }

    // Fills the track info fields from a stream item and its (possibly empty) server metadata.
    private void fillStreamTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String metadataText;
        // Metadata equal to the shared empty instance is treated the same as null: only the item's
        // title is shown and the server section stays empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");
            // A non-empty server title is placed two line breaks under the item title, e.g. Radio
            // then a blank line then Now Song.
            trackInfoTitle = metadata.getTitle().length() > 0 ? audioItem.title + eol + eol + metadata.getTitle() :
                    audioItem.title;
            // A non-zero online value selects the online status text, then listener counts, peak,
            // maximum and bitrate follow on separate lines.
            metadataText = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            metadataText += eol +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners);
            metadataText += eol +
                    getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
            metadataText += eol +
                    getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
            metadataText += eol +
                    getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        // Streams carry no artist, album or year, so these are blanked to hide their sections in
        // the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Delivers stream metadata to the UI: the lookup state is cleared at once, and the dialog swap
     * is posted to the main thread, closing the progress dialog 3, filling the fields, resetting
     * scroll and opening info dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether this URL was worth a fetch or matched
                    // the stored failing URL.
                    Analytics.trackTrackerEvent("Audio", "Show Track Info",
                            isNewTrackInfo(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Colours the shuffle button: sequential uses the dimmer accent colour, shuffle uses the full
     * default colour and keeps the current drawable; any other mode gets the accent colour and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton starView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (starView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    starView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    starView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    starView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            starView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, shuffling each on SHUFFLE,
     * then updates the button, stores the mode name under PLAYLIST_MODE and shows the optional
     * toast (null or empty means none).
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list contains every item of the activity's list, as when both
                // are the same object shuffled just above, it is not shuffled a second time;
                // otherwise, or with no activity playlist, it is shuffled on its own.
                if (playlist != null && !serviceList.containsAll(playlist) ||
                        playlist == null) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Colours the repeat button: OFF shows the plain icon in the accent colour, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the default colour; an
     * unexpected mode gets the accent colour and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView loopView = (ImageView)findViewById(R.id.indicator_repeat);
        if (loopView != null) {
            int color;
            switch (mode) {
                case OFF:
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    loopView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            loopView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's list, updates the button, stores the
     * mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One dialog serves both permission explanations; OK and Cancel share the same listener, which
     * tells them apart by button id, and dismissing by back or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, yesNoListener)
        .setNegativeButton(android.R.string.cancel, yesNoListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Shows exactly one of play and pause: pause appears only when playback is on and the service
     * is playing this activity's list; otherwise play shows. The buttons are looked up lazily
     * because onStop clears some cached views and layouts may lack them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL is never new; any other URL is new unless it equals the stored failing one.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not change system settings: after OK the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes into the storage permission step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestId, int trackIndex) {
        pendingRequestType = requestId;
        pendingRequestValue = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changePermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changePermIntent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(changePermIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
    }

    // Keeps the service's playlist in step with a freshly loaded or expanded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compared by isSameList against the current field, not newPlaylist: callers set
                // the field to newPlaylist first, so an identical service list skips the index
                // search and only takes over the playback state.
                Playlist.checkState();
                if (!servicePlaylist.isSameList(playlist)) {
                    // A service list with different content is left alone: neither the index nor
                    // the playback state is copied, and newPlaylist is not pushed to the service.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the track the
                    // service is playing; otherwise the playing item is located in the new list by
                    // identity, then by URL. Example: service index 3 but playing item now found
                    // at 5 in the new list gives index 5; no playing item gives -1.
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.get(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so indicators built from the new list show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so rapid shuffle or repeat taps replace the text
     * instead of queuing several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets control colours from the toolbar: -1 means take the primary text colour of the toolbar
     * theme, else use the given colour. The accent colour for shuffle and repeat is the theme's
     * secondary text colour with the default passed as fallback, and stays equal to the default
     * when no toolbar theme exists.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else {
            defaultColor = color;
        }
        accentColor = defaultColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), defaultColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(defaultColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView starView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (starView != null) {
            starView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView loopView = (ImageView)findViewById(R.id.indicator_repeat);
        if (loopView != null) {
            loopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultColor);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist's folder and the ringtone type, after
     * checking that external storage is mounted, a playlist and track exist, the track is not a
     * live stream, and, for a phone ringtone, that the device has telephony; each failed check
     * shows a long toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.hasIndex(trackIndex) ? playlist.get(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeString);
        }
    }

    /**
     * Plays the given index: the activity's list gets that current index, the list is handed to
     * the service with play-on-load off, and a play intent carrying the index is sent. The adapter
     * item is the gate, so an index the adapter cannot resolve does nothing.
     */
    private void playTrack(int startIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(startIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(startIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", startIndex);

                this.startService(intent);
                // Clearing the cached title view makes updatePlayerState replace the title with
                // the service's track title.
                trackTitleView = null;

                // If the binding is not up yet, binding with the same play intent makes
                // onServiceConnected refresh the UI when it arrives; otherwise the UI is refreshed
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    private void setCurrentTimeText(String curTimeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(curTimeString);
        }
    }

    /**
     * Yields audio_event.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeString;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
        }
        return typeString;
    }

    /**
     * statusText is updated even when no title view is found, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Asks the playlist manager to expand a fresh playlist from the track resource arrays and save
     * it to the playlist file afterwards, seeding the manager with an empty automatic playlist
     * under this activity's key, modes and class name. The result arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.elrebex.online13.Audio71852.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio71852_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71852/playlist_497626_529499_71852";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio71852_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71852_track_files);
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71852_track_titles);
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71852_track_descriptions);
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71852_track_types);
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71852_playlist.json");
        playlistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, scrolls back to
     * the first visible row saved by savePlaybackState, then handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71852));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is stored in the activity's own preferences, separate from the shared file
        // holding shuffle and repeat.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped or is paused on a different
                // playlist; playback already running, or a pause on this same playlist, is left alone. The request is
                // cleared either way, so it is tried only once.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Preferences methods.

    private SharedPreferences getPrefs() {
        // Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.elrebex.online13.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; the playlist, service
     * and OFF fallbacks apply only when no preferences object is returned. A stored name that is
     * no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same as getRepeatMode for shuffle: the stored name under PLAYLIST_MODE, SEQUENTIAL by
     * default, with playlist, service and SEQUENTIAL fallbacks used only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row (-1 when none is fully visible becomes 0) and, with a
     * playlist, its playback state name and current index; nothing is saved before the layout
     * manager exists.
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
     * True when the service's playlist matches this activity's, which gates seek, prev and next
     * and the handling of service broadcasts.
     */
    private boolean isPlaylistActive() {
        boolean isActive = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return isActive;
    }

    /**
     * Writing system settings needs explicit permission only from API 23; earlier versions are
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; only a reported phone
     * type of NONE counts as lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before onCreateOptionsMenu runs refreshItem is null, so the request is remembered in
     * progressWhenReady and carried out when the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds all player widgets from the service. If the service is missing or plays another
     * list, everything resets to zero, no track and play visible. Otherwise the seek bar range is
     * the duration, the title is replaced only when none is showing, both times are set, the
     * one-second progress loop starts if playing, and a seek listener is attached.
     */
    private void updatePlayerState() {
        // The seek bar is looked up again each time because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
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
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title that is already set, such as an error message, is kept unless the
                    // view was cleared or it is the no-track text.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int progress = audioService.getPosition();
                    String currentTime;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean isUser) {
                        // Only user drags seek, and only on this activity's list; the time label
                        // follows the drag even when the seek is not sent.
                        if (isUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            String currentText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the playlist file; completion
     * comes back as PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elrebex.online13.Audio71852.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71852_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71852_playlist.json");
        Audio71852_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink only when the time view has been found, and leaves it visible so a stopped
     * or playing display is never stuck hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventCategory();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71852");
    }

    /**
     * Builds the long-press menu for a track: each item's id is the track index and its group id
     * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An index outside the playlist adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.hasIndex(menuIndex)) {
            AudioItem item = playlist.get(menuIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since a phone ringtone is meaningless
            // without it.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, menuIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles playback broadcasts from the service, but only while the service plays this
     * activity's list, so another list's events never disturb this screen.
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
                // A state name that is not a PlaybackState constant makes valueOf throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button shows, blinking stops and progress resets
                    // to the start.
                    case Preparing:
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
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop a real title is blanked, while the no-track text is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reruns updatePlayerState to pick up the new duration and restart
                        // the progress loop.
                        updatePlayerState();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing or paused row indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; text arriving while the service is
                // stopped is replaced by an empty title when a real title is showing.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles results from the playlist manager: loaded and expanded lists become the activity's
     * playlist, a missing saved list triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service is considered on this list when it has none
                // or its list matches the old activity list.
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71852_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Stored modes are applied so user choices survive a reload, then the service
                    // list is reconciled, the list redrawn and the indicators updated.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back so the saved file reflects the modes
                    // just applied.
                    savePlaylist();

                    // When the service was on the old version of this list, it is switched to the
                    // new instance.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerState();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is available, so one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71852_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager provided no list, so the spinner never stays up
                // after an expansion broadcast.
                stopRefreshSpinner();
            } else if ("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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

            if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background reconciliation of cache records with the filesystem and with playback. activity
     * is set by the creator before execute. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio71852 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheDataChanged = false;

            // Runs only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean cachingEnabled = NetworkState.isCachingAllowed();

                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another list playing, the empty item stands for the current track, so
                    // no item here counts as current.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // Each item is checked against the cancel flag so onStop's cancel ends the
                    // pass early.
                    for (int index = 0; index < playlistSize && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.get(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;
                        boolean isThisItem = audioItem.isSameTrack(currentItem);
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A record stays marked downloaded only while the cache's storage
                                // can be read and its file still exists; otherwise the flag is
                                // cleared.
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheDataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheDataChanged = true;
                            }

                            CacheItem.CacheState priorState = cacheItem.state;
                            // Queued downloads resume only when caching is allowed and the item is
                            // cacheable and not a live stream.
                            if (cachingEnabled && priorState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.url);
                                }
                            } else if ((priorState == CacheItem.CacheState.PLAYING ||
                                    priorState == CacheItem.CacheState.STREAMING) &&
                                    (!isThisPlaylist || !isThisItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheDataChanged = true;
                            }
                        }

                        // The current track of this list is marked STREAMING, PLAYING or PAUSED
                        // from the service; a stopped service leaves it unchanged.
                        if (isThisPlaylist && isThisItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheDataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheDataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled with files; play
                    // states are left untouched.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.get(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.url;
                        if (activity.cacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Records with a valid file, or neither flagged nor in DOWNLOADED
                                // state, are skipped without counting as a change.
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            cacheDataChanged = true;
                        }
                    }
                }
            }
            return new Boolean(cacheDataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is a Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheDataChanged = (Boolean)result;
            if (!this.isCancelled() && cacheDataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities that may act as this one's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so its checks are shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * color of -1 means the toolbar swatch gave no colour, leaving the controls' background alone;
     * the title colour is passed on to applyTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleColor);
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
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71852_activity_title);
    }

    /**
     * Decodes the long-press choice: item id is the track index and group id the action. Groups 1
     * to 3 set sounds through the permission chain, 4 shares, 6 opens track info, 11 to 13
     * download or cancel, 14 and 15 play, 16 and 17 pause and stop, 18 rewinds, 19 deletes the
     * cached file; -1 ids and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Settings write access is checked first; storage permission comes second,
                    // inside handleStoragePermission.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.get(index);
                        if (selectedItem != null) {
                            // An empty result from buildNowPlayingText falls back to listening to
                            // the app name.
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNames.getName(this, logoResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(index);
                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.trackType.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps it distinct, since Android
                        // reuses a PendingIntent whose request code and intent, ignoring extras,
                        // match an existing one.
                        int requestCode = IdGenerator.next();
                        Playlist activityPlaylist = this.playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                        if (activityPlaylist != null) {
                            playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", activityPlaylist.id);
                        }
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71852_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads the playlist file,
                        // so the service can recover the list when the download finishes and
                        // auto-play starts.
                        Intent loadIntent = Audio71852_PlaylistManager.createLoadIntent(this,
                                "Audio71852_playlist.json");
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URL and
                            // auto-play PendingIntent.
                            if (cacheService != null) {
                                this.cacheService.download(selectedItem.url, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent cdIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cdIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                                cdIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                                cdIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cdIntent);
                            }

                            getEventCategory();
                            getActivityTitleForAnalytics();
                            Analytics.sendEvent("Audio", "Play", "Audio71852");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(index);
                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.url);
                        } else {
                            Intent cdIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cdIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                            cdIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                            startService(cdIntent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selectedItem = this.playlist.get(index);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71852");
                break;
            case 16:
                // Pause and stop apply only when the service plays this list and the index is
                // playable on it.
                if (audioService != null && this.playlist != null) {
                    boolean isPlayableTrack = this.playlist.matches(audioService.getPlaylist()) &&
                            this.playlist.isPlayableAt(index);
                    if (isPlayableTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    boolean isPlayableTrack = this.playlist.matches(audioService.getPlaylist()) &&
                            this.playlist.isPlayableAt(index);
                    if (isPlayableTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isPlayableTrack = this.playlist.matches(audioService.getPlaylist()) &&
                            this.playlist.isPlayableAt(index);
                    // On this list's playable track the service seeks to 0 and the cached progress
                    // resets; otherwise only the cached progress resets, which needs the cache
                    // service.
                    if (isPlayableTrack) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(this.playlist.getUrl(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.url);
                        }
                        else {
                            Intent ccIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            ccIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                            startService(ccIntent);
                        }
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.get(index);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        // Setting trackInfoItem before showDialog(3) lets onPrepareDialog start
                        // the lookup for this item.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request code 50 is the system write-settings screen; if access is now granted a pending
     * sound request continues to the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestValue != -1) {
                    handleStoragePermission(pendingRequestType, pendingRequestValue);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks: play hands the list to the service and plays its current index, pause
     * and stop send their actions, prev and next move within the service or, when the service is
     * on another list, only the local cursor, and the shuffle and repeat buttons cycle their
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist track 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71852");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Sets up the screen: inflates the control bar, wires buttons and list, restores track info
     * and status from saved state, takes the auto-play index from the intent, then either asks the
     * manager for the playlist or builds it straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71852_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the stub's own id on the inflated layout, so
            // R.id.music_controls later finds the control bar.
            stub.setInflatedId(-1);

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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton starButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (starButton != null) {
            starButton.setOnClickListener(this);
        }

        ImageButton loopButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (loopButton != null) {
            loopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (logoResId == -1) {
            logoResId = AppNames.getAppNameId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved GettingTrackInfo item means a lookup was in progress when state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made and its
        // broadcast will bring the list; only the spinner is restored.
        if (!Audio71852_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71852_track_types, R.array.Audio71852_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Max age 0 while track info is shown or being fetched, one day otherwise.
                // Example: a rotation with the info dialog open passes 0.
                long maxAgeMillis =
                        showingTrackInfo ||
                        gettingTrackInfo ?
                                0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A list not needing expansion is built directly from the four resource arrays
                // with stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio71852/playlist_497626_529499_71852";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio71852_track_files,
                        R.array.Audio71852_track_titles,
                        R.array.Audio71852_track_descriptions,
                        R.array.Audio71852_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // After a restart with saved state the flags restored above are kept; on a fresh start
            // they are computed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71852_track_types, R.array.Audio71852_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio71852_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display dp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dp != null) {
            lastRotation = dp.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info is
     * fetched; both are reprepared in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder( this)
                        .setView( trackInfoView)
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Closing dialog 2 either way clears the flag so it is not
                                // reopened after a configuration change.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                } )
                        .create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog( this);
                    dialog.setMessage( getString( R.string.getting_track_info));
                    dialog.setIndeterminate( true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup, clears its
                        // state and removes the dialog so the next request builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the list can be reloaded; a spinner requested earlier
        // starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu( inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops references to the lookup item and service before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles menu actions: jump to the playing row, stop, share what is playing, set repeat or
     * shuffle, and refresh by saving the scroll position and re-expanding the list. Unhandled ids
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
            default:
                break;
            case R.id.goto_current_track:
                // The jump needs this list to be the service's and a current index; otherwise a
                // toast says there is no current track.
                if (isPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    // With a service track, share text is listening to its title plus a stream's
                    // URL; without one, the activity's current item is described; if both give
                    // nothing, the app name is used.
                    if (audioService != null && audioService.hasTrack()) {
                        String text = audioService.getTrackTitle();
                        if (text != null && text.length() > 0 &&
                                !text.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, text);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isStream()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.url;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrent());
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppNames.getName(this, logoResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // The shuffle entries leave processed false, so the superclass also sees these ids.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    processed = true;
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Refresh", "Audio71852");
                    Analytics.trackTrackerEvent("Audio", "Refresh", null);
                }
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position and playback state are saved every time the activity leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Prepares dialogs each time they are shown: dialog 3 starts the info lookup for
     * trackInfoItem, and dialog 2 fills the info view from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            default:
                break;
                case 3:
                {
                    final AudioItem item = trackInfoItem;
                    if (item != null) {
                        // Live streams fetch server metadata unless this URL matches the stored
                        // failing one, in which case empty metadata is shown right away.
                        if (item.trackType.isLiveStream()) {
                            if (isNewTrackInfo(item.url)) {
                                trackInfoItem = item;
                                MetadataTask streamMetadataTask = new MetadataTask(
                                        new Audio71852_StreamInfoListener(this, item));
                                trackInfoTask = streamMetadataTask;
                                streamMetadataTask.execute(new String[]{item.url});
                            }
                            else {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                            break;
                        }

                        trackInfoItem = item;
                        TrackInfoCallback listener = new Audio71852_TrackInfoListener(this, item);

                        // Bundled tracks are read from app assets under the playlist folder, e.g.
                        // folder audio with URL a.mp3 opens audio/a.mp3; an empty or missing
                        // folder uses the URL alone.
                        if (item.isLocal()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String itemUrl = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio71852_TrackInfoFallback(this, item));
                                }
                            }
                            break;
                        }

                        // Any other track has its info read from its URL.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        break;
                    }

                    // No item to look up: a failure handler is posted and the error is recorded.
                    if (handler != null) {
                        handler.post(new Audio71852_TrackInfoFailure(this));
                    }
                    Analytics.trackTrackerEvent("Audio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
                case 2:
                    // Filled only while the dialog is meant to be showing and its view exists.
                    if ( (showingTrackInfo) && (trackInfoView != null) )
                    {
                        TextView title = (TextView) trackInfoView.findViewById( R.id.title_text);
                        if (title != null) {
                            title.setText( ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById( R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById( R.id.artist_text);
                        // Each section's heading, rule and text are shown together when its field
                        // is non-empty and hidden together when it is empty, so empty stream
                        // fields vanish from the dialog.
                        if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                        View albumLine = trackInfoView.findViewById( R.id.album_line);
                        TextView album = (TextView)trackInfoView.findViewById( R.id.album_text);
                        if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                        View yearLine = trackInfoView.findViewById( R.id.year_line);
                        TextView year = (TextView)trackInfoView.findViewById( R.id.year_text);
                        if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }

                        View scHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                        View scLine = trackInfoView.findViewById( R.id.shoutcast_line);
                        TextView scText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text);
                        if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.VISIBLE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.VISIBLE);
                            }
                            if (scText != null) {
                                scText.setText(trackInfoShoutcast);
                                scText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (scHeading != null) {
                                scHeading.setVisibility(View.GONE);
                            }
                            if (scLine != null) {
                                scLine.setVisibility(View.GONE);
                            }
                            if (scText != null) {
                                scText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text);
                        if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // The restored scroll offset is applied after layout by
                                    // posting, since scrolling before the text is measured would
                                    // not take effect.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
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
                    }
                    break;
            }
        }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu ssub = shuffleItem.getSubMenu();
            if (ssub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = ssub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu rsub = repeatItem.getSubMenu();
            if (rsub != null) {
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

                MenuItem mi = rsub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are those from handleStoragePermission; on a grant the pending track's
     * sound is set, and in every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestValue = -1;
    }

    /**
     * On return to an expandable list the manager's saved status decides the refresh: EXPANDED
     * re-expands, SAVED reloads with a one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status =
                    Audio71852_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Records that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog, lookup item, failing URL, menu flags and status text under the
     * keys onCreate reads back; the scroll offset is captured only when the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services if not already bound, registers the three local
     * receivers once each, then refreshes the controls from whatever service state exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while one from playTrack or an earlier onStart is
        // still pending.
        if (! serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.elrebex.online13.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrebex.online13.Audio71852.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so a save
        // does not cross an ongoing write.
        if (playlistExpandable &&
                !Audio71852_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
            Audio71852.this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Cached views are cleared so they are looked up again after restart; the spinner is
        // collapsed and its pending request dropped.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
}
