/*
 * Shows one playlist of audio tracks in a RecyclerView with a bar of player controls, and drives
 * two bound services: one for playback and one for caching. The playlist is built straight from
 * resource arrays, or, when it is expandable, a separate playlist-manager service loads, expands
 * or saves it and reports back through local broadcasts. Once the playback service connects, the
 * activity and service share one Playlist object, any pending auto-play starts, and service
 * broadcasts keep the seek bar, title and play/pause buttons current. Repeat and shuffle modes are
 * stored in shared preferences and copied onto both lists. Binding and receiver registration
 * happen in onStart and are undone in onStop.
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
 * Listens for clicks on its own control buttons and for the adapter's track-click and track-menu
 * callbacks. refreshAdapter therefore passes this activity to the adapter as both of those
 * listeners.
 */
public class Audio71870 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    // Key to any preferences this activity stores
    private static final String PREFERENCES_NAME = "com.elrebex.online13.AudioActivity";
    /**
     * Keys for the activity's own preferences. The list index and current track are stored as
     * ints. The player state and the two modes are stored as enum names written with name(), and
     * the modes are read back with valueOf.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * The repeat and shuffle keys go into the named file from the no-argument getPreferences()
     * below. The list index, player state and current track go into the file from
     * Activity.getPreferences(MODE_PRIVATE). The two groups of keys are kept in different files.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * File name given to the playlist manager. loadPlaylist, expandPlaylist, savePlaylist and the
     * download-and-play load intent all use this same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio71870_playlist.json";
    /**
     * Key set on every list this activity builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio71870/playlist_497626_529499_71870";
    /**
     * Name of this activity's own cache data file. It is passed to mergeAndDelete each time the
     * cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio71870_cache.dat";

    // Request code used when asking the user to allow changing system settings
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by all instances of this class. Its only use here is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper andromoActivityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created once and then reused by showToast, so a new message replaces the text of the toast
     * on screen instead of stacking a second toast.
     */
    private Toast toast = null;

    /**
     * Set when the playback service connects and cleared only in onDestroy. Most methods check it
     * for null because binding finishes later, on a callback.
     */
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop, so it also serves as the registered flag for its
     * receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Runs dialog work from the track-info callbacks on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The list the adapter shows. After the service connects with a matching list, this field
     * points to the very object the service plays, so the current index and state are shared.
     */
    private Playlist playlist;
    /**
     * Null until the options menu exists, and null when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private Audio71870.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created again on each cache service connection and cancelled in onStop.
     */
    private Audio71870.CacheSyncTask cacheSyncTask;

    // Track information related variables
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState saves it, and onPrepareDialog
     * restores it once the description is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by fillTrackInfo. It is empty for items without stream
     * metadata, and then its section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is on screen. The OK button and cancel clear it, and it is
     * saved in the instance state so it survives re-creation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. While it is non-null, the progress dialog (id 3) is
     * pending or open, and it is also saved across re-creation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when results are shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Url that a stream lookup marked as bad. A callback may write it off the main thread, hence
     * volatile, and it is kept across re-creation.
     */
    volatile String lastBadHtml;

    private Audio71870.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * All four context-menu features start enabled. Each flag decides whether populateContextMenu
     * adds the entry and whether onContextItemSelected carries out the action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * serviceBound is set only by the connection callback, but bindRequested is set as soon as
     * bindService is called. This stops onStart from sending a second bind while the first is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Player controls related variables
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors start as the same translucent white. applyThemeColors replaces them from the
     * toolbar theme or the swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Whether the current time is hidden in the paused blink cycle
    private boolean blinkHidden = false;

    // If there is something waiting to be played, this will hold information about it
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. It is
     * used once, by refreshAdapter or by the service connection, whichever can play it first.
     */
    private int autoPlayTrack = -1;

    // Rotation of the display when the activity was created
    private int lastRotation = -1;

    // Set when the activity is being re-created due to a configuration change (e.g. screen rotation)
    private boolean retainingInstance;

    // Whether the playlist needs to be expanded from the resources
    private boolean playlistExpandable;

    // Action bar options menu related variables
    private boolean shareActionEnabled = true;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable lists and is
     * saved across re-creation.
     */
    private boolean refreshActionNeeded;
    /**
     * Set when showRefreshAction runs before the menu exists. onCreateOptionsMenu then starts the
     * progress action once refreshMenuItem is found.
     */
    private boolean refreshProgressRequested;

    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection callback and cleared in onStop after unbinding.
     */
    private boolean cacheBound;
    private AudioCache.StatusListener cacheStatusListener;

    private int toolbarColor;
    /**
     * -1 means not yet set. onCreate fills it from AppNames.getAppNameId, and both share paths
     * pass it back to AppNames.getName for the fallback text.
     */
    private int defaultColor = -1;

    // Pending ringtone request (type and track index)
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track index, while pendingPermissionRequest holds the file type 1, 2 or 3. Both
     * return to -1 once the request is carried out, refused or cancelled.
     */
    private int pendingPermissionType = -1;

    /**
     * Read from the player preferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. Other code compares it with the no-track string to decide
     * whether the title may be refreshed or cleared, and it is saved across re-creation.
     */
    private String statusText;

    /**
     * Handles the playback service bind. On connect, the activity either adopts the service's list
     * or hands its own list over, then starts any pending auto-play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder holds a reference to the service, so the activity calls the service
            // object directly from here on.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, title and buttons show the service's
            // state before the lists are reconciled.
            updateServiceState();

            // Show a paused indicator if the player is paused on this playlist
            if (audioService != null && isServiceOnCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServiceList = audioService.getPlaylist();
                if (audioServiceList != null && audioServiceList.size() != 0) {
                    // matches compares list contents, not object identity. Only a matching list is
                    // adopted, so a service playing another list keeps it.
                    if (playlist.matches(audioServiceList)) {
                        // Use the same list object that the player is playing
                        playlist = audioServiceList;
                        // startIndex and play-on-load are reset whenever the activity hands
                        // over or adopts a list, so the service does not replay an older request.
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        // The adapter has to be pointed at the adopted object too, or the rows
                        // would show the activity's old copy.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServiceList);
                        }
                    }
                }
                else {
                    // The service has no list yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                // A track from the launch intent wins over plain auto-play of track 0. Each flag
                // is cleared after use, so the play request is sent only once.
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

            // The indicators are updated last, because the mode getters can fall back on the list
            // or the service set just above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the merge call, and the sync task starts only
            // after both calls return.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            // A new task is created for each connection. It reads the activity's fields directly,
            // so its activity reference must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio71870.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the time between visible and invisible, so one full on-off blink
                // takes two ticks of the Blinker.
                if (blinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    // Periodic update of the playback time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known. That value still goes to
                    // the seek bar, which clamps it to its range, while the text shows 0:00.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable posts itself again each second only while playing, so pausing
                    // or stopping ends the loop without removing callbacks.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item: the title, then album, artist and year in parentheses, then
     * the url for streams. Example: title T, album A, year Y, no artist gives "T (A, Y)". A stream
     * with url U gives "T (A, Y) U". With no title, only the url is used. The result always goes
     * through the listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts are joined with ", " in the order album, artist, year. The nesting
                // avoids a leading comma when album or artist is missing, e.g. artist R and year Y
                // alone give "(R, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                description = title;
                // Only streams get the url appended, after a single space.
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                // With an empty title but a url, the url alone becomes the description. With
                // neither, description stays "".
                description = item.url;
            }
        }
        // The description is wrapped in the listening_to format string even when it is still
        // empty, e.g. for a null item.
        return getString(R.string.listening_to, description);
    }

    /**
     * Saving the ringtone needs the external storage permission, which is requested first if missing.
     */
    private void requestRingtonePermission(int fileType, int selectedIndex) {
        // The file type and track index are stored before any dialog appears. The dialog buttons
        // and the permission result run later and read them back from these fields.
        pendingPermissionRequest = fileType;
        pendingPermissionType = selectedIndex;

        // Without write access to external storage, a rationale dialog is shown first when the
        // platform asks for one, otherwise the system request is made directly. Either way the
        // file type doubles as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored file type as the request code, because this
                                // listener runs after requestRingtonePermission has returned.
                                ActivityCompat.requestPermissions(Audio71870.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            // The request code is the file type 1, 2 or 3. onRequestPermissionsResult maps it back
            // to the ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, fileType);
            return;
        }

        // With the permission already granted, the file type maps to the type codes getTypeName
        // knows: 1 stays 1, 2 stays 2, and 3 becomes 4. Any other value does nothing.
        switch (fileType) {
            case 1:
                startRingtoneService(selectedIndex, 1);
                break;
            case 2:
                startRingtoneService(selectedIndex, 2);
                break;
            case 3:
                startRingtoneService(selectedIndex, 4);
                break;
            default:
                break;
        }

        // The request has been carried out at once, so the pending fields are cleared.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    // Asks the playlist manager to load the saved playlist if it is not older than the given age
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.elrebex.online13.Audio71870.PlaylistManager.action.LOAD", null, this,
                Audio71870_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAge is in milliseconds. onCreate passes one day normally and 0 when the track info
        // dialog was up, and onRestart passes one day.
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Copies the item and stream metadata into the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastResponse;
        // metadata is compared by identity with the shared empty instance, so only real stream
        // data adds the title line and the status lines.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // The stream's own title goes after a blank line. Example: item title T and stream
            // title S give T, two line separators, then S. An empty stream title leaves just T.
            trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + nl + nl + metadata.getTitle() : item.title;
            // Five lines, one per format string: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcastResponse = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastResponse = "";
        }
        trackInfoShoutcast = shoutcastResponse;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Ends the lookup, so cancelling the progress dialog does nothing and no item is saved.
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // A new track starts at the top of the dialog.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog of an earlier track, so showDialog(2) builds it again.
    void dismissTrackInfoPopup() {
        removeDialog(2);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog switch to the main thread, because
     * task callbacks may call this. The progress dialog (3) is removed before the info dialog (2)
     * opens at the top of its scroll.
     */
    protected void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog throws the progress dialog away, so the next lookup gets a
                    // fresh one from onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records only whether the item's url differs from the one
                    // last marked bad.
                    Analytics.trackTrackerEvent("Audio", "Show Track Info",
                            isNewTrackInfoHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Only SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and
     * any other value reset the drawable and tint it with the inactive color.
     */
    protected void updateShuffleIndicator(Playlist.ShuffleMode state) {
        final int activeColor = this.activeColor;
        final int inactiveColor = this.inactiveColor;

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (state) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, then updates the indicator,
     * stores the mode name and shows the optional message. An empty or null message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list at once. Switching back to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same list twice
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.containsAll(playlist) : true)) {
                // With no activity list, the service list is always shuffled. When the service
                // list contains all of ours, it is taken as the same list that was shuffled just
                // above and is left alone.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the new mode is stored before the indicator or
                // toast changes can be seen by a later read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values use the plain drawable with the inactive tint. ONE_TRACK switches to
     * the repeat-one drawable. ALL_TRACKS uses the plain drawable and ends with the active tint in
     * SRC_IN mode, since the later setColorFilter call is the one that sticks.
     */
    protected void updateRepeatIndicator(Playlist.RepeatMode state) {
        final int activeColor = this.activeColor;
        final int inactiveColor = this.inactiveColor;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (state) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its list. The activity's
     * list, the indicator and the stored name are updated after it, and an empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service is on this list, and play shows
     * otherwise. Once both views are found, exactly one of them is visible.
     */
    protected void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * whether a file exists at the path the service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Whether the 7.html page of this url has not already been found to be bad
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request like requestRingtonePermission does, then offers the system screen for
     * modifying settings. The result comes back in onActivityResult under REQUEST_CHANGE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int fileType, int selectedIndex) {
        pendingPermissionRequest = fileType;
        pendingPermissionType = selectedIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the settings screen for this app directly instead
                        // of the general list.
                        intent.setData(Uri.parse("package:com.elrebex.online13"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                        return;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist listToUse) {
        // Does nothing without a service or a list. If the service's list is another object that
        // matches listToUse, the playing track is carried over: the service list's own index if it
        // still holds the playing item, otherwise a lookup of that item, first by item and then by
        // url. A non-matching service list returns before any handover.
        if (audioService != null && listToUse != null) {
            Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                Playlist.checkState();
                if (!audioServiceList.isSameList(playlist)) {
                    if (!audioServiceList.matches(listToUse)) {
                        return;
                    }
                    int foundTrack = audioServiceList.getCurrentIndex();
                    if (foundTrack == -1 || !AudioItem.isSameTrack(audioServiceList.get(foundTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            foundTrack = listToUse.indexOf(item);
                            if (foundTrack == -1) {
                                foundTrack = listToUse.indexOfUrl(item.url);
                            }
                        }
                        else {
                            foundTrack = -1;
                        }
                    }
                    // Only an index accepted by hasIndex is applied. Otherwise listToUse keeps the
                    // current index it already had.
                    if (listToUse.hasIndex(foundTrack)) {
                        listToUse.setCurrentIndex(foundTrack);
                    }
                }
                // The service's playback state is copied onto the list even when both fields
                // already refer to the same object.
                listToUse.playbackState = audioService.getState();
            }
            // Also reached when the service had no list at all. startIndex goes back to 0 on every
            // handover.
            audioService.setPlaylist(listToUse);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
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

    /**
     * A color of -1 means none was supplied. The toolbar theme's primary text color then becomes
     * active, if that theme attribute resolves. The inactive color is the theme's secondary text
     * color derived from the active one. Buttons, title and times take the active tint, and the
     * shuffle and repeat indicators take the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // Defaults the inactive color to the active one, so both are valid when no toolbar theme
        // resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    // Start the SetRingtoneService to set the selected file as the specified settings type
    private void startRingtoneService(int selectedIndex, int type) {
        // The checks run in this order: storage mounted, a list exists, an item exists at the
        // index, the item is not a live stream, and ringtones also need a phone radio. Each
        // failure shows its own long toast and returns.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.hasIndex(selectedIndex) ? playlist.get(selectedIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs a phone radio. Notification and alarm sounds are allowed
                    // without one.
                    if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the list's folder and the type code travel as extras, so the
                    // service works without this activity.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Moves the list's current index first, then takes the row item from the adapter. If there is
     * an item and a service, the list is handed over and a play intent with the index is sent.
     * With no item or no service nothing is sent, but the index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            // The action and class come from the service object, so the intent reaches the same
            // service this activity is bound to.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateServiceState treat the title as unset and write
            // the new track's title.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind at once, instead of waiting for
            // the next onStart.
            if (!serviceBound) {
                // Mark the bind as in progress so that onStart doesn't bind again
                bindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceState();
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

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the codes startRingtoneService receives: 1, 2 and 4. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so later checks and the saved
     * instance state still see the latest title.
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

    // Expands the playlist from the resources in the background
    private void expandPlaylist() {
        // Stores a list carrying this activity's key, type, modes and id in the manager's static
        // current-list slot before the service starts. The four resource arrays and the file name
        // go along as extras.
        Intent intent = new Intent("com.elrebex.online13.Audio71870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71870_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ID;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio71870_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71870_track_files);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71870_track_titles);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71870_track_descriptions);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71870_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING, calls hideRefreshAction, or until onStop.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as click and menu listener, or else
     * swaps the current list into the existing adapter. It then scrolls to the saved position and
     * starts any pending auto-play. Does nothing before the RecyclerView exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71870));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Return to the last viewed position in the playlist
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The position was saved by savePlaybackState and defaults to 0 when nothing was saved
            // yet.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another list. A
            // service that is playing, or paused on this list, is left alone. Example:
            // AutoPlayTrack 3 with the service stopped plays track 3, but paused on this list does
            // nothing. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean nowPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !nowPlayingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither a track nor plain auto-play pending, return before touching the
                // flag.
                if (!autoPlayPending) {
                    return;
                }
                boolean nowPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !nowPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every instance. The list position uses the
     * Activity.getPreferences(int) file instead.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * A missing entry yields OFF. A stored value must name a RepeatMode constant, since valueOf
     * throws on any other string. The fallback to the list, then the service, then OFF is reached
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode: a missing entry yields SEQUENTIAL, and the stored value must name
     * a ShuffleMode constant. The list and service fallbacks apply only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as the list position, or 0 when no row is fully visible.
     * The list's state name and current index are added only when a list exists. Nothing is saved
     * before the layout manager is set.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Whether the audio service is playing the playlist shown here
    private boolean isServiceOnCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a radio. Only a reported phone type of NONE
     * returns false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Show the progress indicator when refreshing the playlist
    private void showRefreshAction() {
        boolean requested;
        // Expanding the action view shows the progress action. Without a menu the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            requested = false;
        }
        else {
            // The menu has not yet been created
            requested = true;
        }
        refreshProgressRequested = requested;
    }

    private void resetProgress() {
        // Finds the seek bar again, since onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Revert back to the refresh icon after refreshing the playlist
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressRequested = false;
    }

    /**
     * Finds the seek bar again on every call. With the service on this list, the bar is enabled
     * and filled from the service, the title is refreshed if unset, and the seek listener is
     * attached. Otherwise every control goes back to idle and the list redraws.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values, getPosition and
                    // seekTo all use the service's unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, nothing was set, or
                    // the no-track text is showing. A title set from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    final int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, which stops by itself
                        // when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, so progress set by the updater or by
                        // broadcasts never seeks. The time text follows the thumb even when the
                        // service is on another list.
                        if (fromUser && audioService != null) {
                            if (isServiceOnCurrentPlaylist()) {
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

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any blink so the idle 0:00 stays visible.
            resetStatusBlink();

            // Redraws all rows, since nothing on this list is playing any more.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list goes through the manager's static current-list slot before the save service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71870.PlaylistManager.action.SAVE", null, this,
                Audio71870_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio71870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    // Stops the paused blinking and shows the current time again
    private void resetStatusBlink() {
        // Does nothing until the time view has been looked up at least once.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Reads both modes through the getters, so the preferences win over the list and the
        // service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ignores negative indices from the adapter. Otherwise it plays the track and sends a Play
     * analytics event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71870");
    }

    /**
     * Each entry uses the action code as its group id and the track index as its item id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * info entry is added only when the list returns an item, and the ringtone entry also needs a
     * phone radio. An invalid index adds nothing.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.hasIndex(trackIndex)) {
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71870_activity_title);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the settings screen, a granted write permission continues the stored request
     * through the storage-permission step. Without the permission the stored request is dropped.
     * All request codes reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands the list to the service and starts from the list's
     * current index. Prev and next go through the service only when it is on this list; otherwise
     * they just move the list's own index and redraw. Shuffle toggles, and repeat cycles through
     * the three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no list, play starts at index 0.
                intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is the same value onStart sends when binding.
                intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71870");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isServiceOnCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServiceOnCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The stored mode decides the toggle, so the preferences are the source of truth for
            // the indicator.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle between the three modes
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
     * The item id is the track index and the group id the action, as set in populateContextMenu.
     * Id -1 and unknown groups go to the base class. Handled groups whose conditions fail still
     * return true through the break at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case 6: // Show track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // Set ringtone
                if (ringtoneMenuEnabled) {
                    // Without settings write access, the settings dialog runs first and
                    // onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2: // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3: // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.get(position);
                        if (item2 != null) {
                            // The listening_to format makes the text non-empty, and the app-name
                            // fallback below applies only when that string is empty.
                            String description = buildListeningText(item2);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        // Two separately generated request codes keep the play and load pending
                        // intents apart, so one does not replace the other.
                        int notificationId = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = item2.title;
                        // An explicit play intent for the playback service, carrying the index,
                        // player type, list id, manager prefix and title when present.
                        Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", playlist2.id);
                        }
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71870_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
                        }

                        // The playlist manager's load intent for this file goes along as a
                        // pending-intent extra of the play intent.
                        Intent loadPlaylistIntent = Audio71870_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // Play the file once it has been downloaded
                        PendingIntent pending = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent carrying the url, the autoplay flag and the
                        // play pending intent starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.url, false, true, pending);
                        }
                        else {
                            intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                            intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                            intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Audio", "Play", "Audio71870");
                        return true;
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    // Live streams and items that are not cacheable are never downloaded, here or
                    // in the play-after-download case.
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.url);
                            return true;
                        }
                        intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                        intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                        return true;
                    }
                }
                break;
            case 14: // Play
            case 15:
                // Groups 14 and 15 both play the track, exactly like a row click.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71870");
                return true;
            case 16: // Pause
                // Pause acts only when the service plays this list and the index is playable.
                // startIndex and play-on-load are reset before the pause is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18: // Seek back to the start
                // The service seeks to 0 only when it plays this list and the index is playable.
                // The cached progress for the url is set to 0 in either case when the cache is
                // bound, and the list then redraws.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // Delete the cached file
                if (playlist != null) {
                    AudioItem item2 = playlist.get(position);
                    if (item2 != null) {
                        // With the cache service unbound, a DELETE intent for the url starts the
                        // service instead.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.url);
                            return true;
                        }
                        intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, and restores dialog and title
     * state. It then picks the playlist source: while the manager is already expanding, only the
     * flags are recomputed; an expandable list is loaded from the saved file; otherwise the list
     * is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71870_activity_title);

        ViewStub sectionBarIncludeLayout = (ViewStub) findViewById(R.id.music_controls);
        if (sectionBarIncludeLayout != null) {
            sectionBarIncludeLayout.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated layout keeps the id from its own layout file. A failed inflate
            // hides the stub.
            sectionBarIncludeLayout.setInflatedId(-1);
            if (sectionBarIncludeLayout.inflate() == null) {
                sectionBarIncludeLayout.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it skips
        // relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNames.getAppNameId(this);
        }

        boolean wasShowing;
        if (savedInstanceState != null) {
            wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A lookup that was running at save time counts as showing, which sets
                // loadPlaylist's age limit to 0 below.
                wasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last title so the bar shows it before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Show the progress or refresh action again if appropriate
            refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowing = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track auto-plays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio71870_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71870_track_types, R.array.Audio71870_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Example: a fresh start passes DAY_IN_MILLIS, 86,400,000 ms. Re-creation with the
                // info dialog open or pending passes 0.
                loadPlaylist(!showingTrackInfo && !wasShowing ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio71870_track_files,
                        R.array.Audio71870_track_titles, R.array.Audio71870_track_descriptions,
                        R.array.Audio71870_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while expanding, both flags take the resources' expandability.
                // On re-creation they already came from the saved state.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71870_track_types,
                        R.array.Audio71870_track_files);
            }
            // Shows the spinner again if the manager is still loading.
            if (Audio71870_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme. onToolbarSwatchReady
        // may apply new ones later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog to fill; OK and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog, and
     * cancelling it stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled. Removing the dialog makes the next
                        // request build a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. The refresh item is
     * stored for the progress action, and a progress request made before the menu existed is
     * carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRequested) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            // Clearing refreshMenuItem makes showRefreshAction only record a request.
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
     * Cancels any lookup so no result arrives later, and drops the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding again. Share prefers the service's current
     * track, then the list's selected item, then the app name. Mode items set response to false so
     * the base class still gets them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = true;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Audio", "Refresh", "Audio71870");
            Analytics.trackTrackerEvent("Audio", "Refresh", null);
            return true;
        }
        else if (id == R.id.share) {
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                // Share the current item
                String trackTitle = audioService.getTrackTitle();
                // The no-track text is never shared as a title. A stream's url is appended after a
                // space.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item2.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share the item selected in the list
                description = buildListeningText(playlist.getCurrent());
            }

            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            return true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            response = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            response = false;
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items change the mode only when a list exists; otherwise the base class
            // handles the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                response = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                response = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                response = false;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Scrolls the playing row to the top. This needs the service on this list and a
            // current index other than -1; otherwise a toast says there is no current track.
            if (isServiceOnCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        else {
            response = false;
        }

        if (!response) {
            response = super.onOptionsItemSelected(item);
        }

        return response;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state on every pause, so refreshAdapter can restore
        // them.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (heading, line and text) is shown only when its field is
     * non-empty. For dialog 3, a lookup matching the pending item is started: stream metadata for
     * live streams, an asset read for local items, a network read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the view to the last scrolled position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning here ends the preparation.
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A url already marked bad skips the network read and shows the item with
                    // empty metadata.
                    if (isNewTrackInfoHtml(item.url)) {
                        pendingTrackItem = item;
                        // The listener gets the activity and item so it can report back through
                        // showTrackInfo or fillTrackInfo.
                        MetadataTask.AudioListener listener = new Audio71870_StreamInfoListener(this, item);
                        MetadataTask task = new MetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoCallback listener = new Audio71870_TrackInfoListener(this, item);
                if (item.isLocal()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Local items are read from the assets, under the list's folder when one
                        // is set. Example: folder music and url a.mp3 open music/a.mp3; an empty
                        // folder opens a.mp3.
                        String assetFile = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and a
                        // fallback runnable is posted in place of the task.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio71870_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Without a pending item, a failure runnable is posted and the error is counted in
            // analytics.
            if (handler != null) {
                handler.post(new Audio71870_TrackInfoFailure(this));
            }
            Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored modes. OFF and any
     * unmatched repeat mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the file types 1 to 3 from requestRingtonePermission. A grant starts
     * the ringtone service for the stored track index, with 3 mapped to type 4. The stored request
     * is cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only for expandable lists: an EXPANDED status starts a new expansion, SAVED reloads the file
     * with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio71870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being re-created for a configuration change, until the next
        // onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: the pending lookup item, the bad url, the dialog
     * flags and texts, the menu flags and the title. The scroll offset is read from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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

        // Show the progress or refresh action again if appropriate
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so a repeated
     * start does not double up. It then refreshes the controls from whatever service state already
     * exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a playTrack call before the connection arrives will not
            // bind again.
            bindRequested = true;
            final Intent configIntent = new Intent("com.elrebex.online13.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 matches the play requests sent from this activity.
            configIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(configIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binds on each start once its flag is clear; the connection callback
        // sets it.
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcast intents from the services
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.elrebex.online13.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // The manager's broadcasts cover load, not-loaded, save, expand and error results for this
        // activity's list.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls even before any connection arrives, showing the idle state if no
        // service is known yet.
        updateServiceState();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so later callbacks
     * cannot update a stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Don't save while the playlist manager is still saving
        if (playlistExpandable && !Audio71870_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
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

        // Don't update views while stopped
        trackTitleView = null;
        // progressUpdater checks seekBar for null, so clearing it also ends the update loop.
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A primary color other than -1 paints the control bar. The secondary color always goes to
     * applyThemeColors, where -1 again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Receiver for messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receiver for messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The service also gets the new list only when it exists and either has no list or has
            // one matching ours. A service playing another list keeps it.
            boolean updateService = true;

            if ("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Keep the saved repeat and shuffle settings
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                // The manager hands over the list through its static current-list slot, not
                // through the broadcast.
                Playlist loadedPlaylist = Audio71870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceState();
                    // Starts the blink again when the service is paused on the adopted list.
                    if (audioService != null && isServiceOnCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
                return;
            }
            if ("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding it from the resources.
                expandPlaylist();
                return;
            }
            if ("com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist, whether or not a list arrived.
                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts reach the status switch, and of those only ERROR_EXPANDING
            // changes the screen, by ending the spinner.
            if (!"com.elrebex.online13.Audio71870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elrebex.online13.Audio71870.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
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

    // Receiver for state and progress broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only act if the service is on the current playlist
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws on a
                // missing or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the time, so the new track
                    // starts from 0:00 on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // Stopped blanks a real title but keeps the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and nothing updates
                    // while onStop has cleared the seek bar.
                    final int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped and a real title is
                // showing. Empty or missing text becomes the no-track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED does nothing here. ERROR shows its message as the title when one is
            // given.
            if (!"com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elrebex.online13.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads and changes the activity's
         * fields from a background thread.
         */
        Audio71870 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean isChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage availability and whether caching is allowed are read once per run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean mobileAllowed = NetworkState.isCachingAllowed();
                if (activity.audioService != null) {
                    boolean audioServiceHasCurrentList = playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes isCurrent false
                    // for every row.
                    AudioItem current = audioServiceHasCurrentList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    // The cache says downloaded but the file is missing
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    isChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when caching is allowed, except
                                // live streams and items that are not cacheable.
                                if (mobileAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!audioServiceHasCurrentList || !isCurrent)) {
                                    // The cache says playing but this is not the current item
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // item is skipped.
                            if (audioServiceHasCurrentList && isCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cache = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(url, state);
                                isChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only downloaded flags and DOWNLOADED states
                    // are checked, and play states are left as stored.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.get(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Tells onPostExecute whether any cache entry changed and the list needs a redraw.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            // A cancelled task, an unchanged result or a missing RecyclerView skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
