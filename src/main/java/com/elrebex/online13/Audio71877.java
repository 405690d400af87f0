/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents while a bound
 * AudioCacheService tracks downloaded copies of tracks. The playlist is either built at once from
 * resource arrays or, when those arrays are expandable, loaded or expanded by the
 * Audio71877_PlaylistManager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so every receiver and service reference
 * lives only between those two calls. Playback changes come back through AudioServiceReceiver and
 * update the seek bar, times, title and play/pause buttons. Shuffle and repeat modes are kept in
 * SharedPreferences and pushed to both the local playlist and the service's playlist, and dialogs
 * 2 and 3 show track info and the progress of fetching it.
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

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class Audio71877 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * -1 means the id has not been resolved yet; onCreate fills it once from AppNames, and it is
     * used to put the app name into share text when no track label is available.
     */
    int themeId = -1;

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this activity because it is static; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the context-menu group of a sound request (1 ringtone, 2 notification, 3 alarm) while
     * a permission answer is awaited; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position that setAsSound receives as its first argument while a
     * permission answer is awaited, not a RingtoneManager type; -1 means none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text written to the track title view, kept even when the view is missing; it is saved
     * in the instance state and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;

    /**
     * One Toast is reused by showToast, so quick repeated mode toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again when a toolbar swatch
     * arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set only in playerConnection.onServiceConnected; until then every playback action that needs
     * it does nothing.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected; while it is null the download and delete menu
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    /**
     * Set only when the connection callback runs, so a bind that is still in flight is tracked by
     * bindingPending instead.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Stops onStart from calling bindService a second time while an earlier bind has not connected
     * yet; onStop clears it together with serviceBound.
     */
    private boolean bindingPending = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * The control views are looked up lazily and cached; trackTitleView is set back to null in
     * onStop and playTrack so the next setTrackTitle looks it up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Toggles the current time display while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick shows the time when blinkVisible is true and then flips the flag, so the time
        // alternates between visible and hidden.
        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTime or a lookup has found it, so the
            // blink does nothing before then.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position.
     */
    private View trackInfoView;

    private boolean blinkVisible = false;

    /**
     * When true, the first track starts as soon as both the playlist and the service exist;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Created with the activity, so the runnables posted by showTrackInfo and the info lookup
     * failure paths run on the thread that created the activity.
     */
    private final Handler handler = new Handler();


    /**
     * Scroll offset of the track info dialog; restored from the saved state and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackXxx fields hold the text shown by dialog 2; showTrackInfo fills them and they are
     * saved in the instance state so the dialog can be shown again after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Track whose info is being fetched; a non-null value means a lookup is in progress, and it is
     * saved under GettingTrackInfo so onCreate can tell that a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a track URL in isNewTrackInfo; volatile makes a write from any thread visible
     * to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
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
        removeDialog(2);
    }

    /**
     * True when the track resources need the playlist manager to expand them; it decides whether
     * the playlist is loaded, saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item; it mirrors playlistExpandable once
     * that is computed.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * a saved true makes onCreate ask for the playlist without the one-day age limit.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * May be replaced by the service's own instance in onServiceConnected or by the playlist the
     * manager loads, so other code must not keep its own reference to it.
     */
    private Playlist playlist;

    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays the request and clears it.
     */
    private boolean progressStart;
    /**
     * Built in the instance initializer near the end of the class so it can repost itself through
     * this field.
     */
    private Runnable progressUpdater;

    private MenuItem refreshItem;
    /**
     * Set while a configuration-change instance is being retained; onPause clears it.
     */
    private boolean retainingInstance;
    private TrackInfoTask infoTaskRef;
    private SeekBar seekBar;

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshList first sees both the playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs only between cache service connection and onStop, which cancels it.
     */
    private CacheSyncTask cacheTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false leaves window coloring to the superclass's default handling.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String parentThemeName = "material";
        // Asks the shared helper whether the parent screen can be reached under the named theme.
        return helper.isReachable(this, parentThemeName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int darkMutedColor) {
        // -1 means the swatch has no light vibrant color, so the controls keep their current
        // background.
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even without a light color; a darkMutedColor of -1 makes applyThemeColors fall back
        // to the toolbar theme's text color.
        applyThemeColors(darkMutedColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71877_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the check counts as passed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A null telephony service is treated as a device with telephony; only PHONE_TYPE_NONE counts
     * as a device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Callers use this to hide the ringtone menu item and to refuse setting a ringtone on such
        // a device.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text for one track; with title "Song", album "A", no artist and year "1999" it
     * yields "Song (A, 1999)", a stream item gets its URL appended after a space, and an item
     * without a title falls back to its URL alone.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                label = name;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists album, artist and year in that order, comma
                // separated, and leaves out whichever are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    label = name + " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Stream items also carry their URL so the recipient can open the stream.
                if (item.isStream()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    label = item.url;
                }
            }
        }
        // The label, possibly empty, is always wrapped in the listening_to string.
        return getString(R.string.listening_to, label);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71877_activity_title);

        // The music_controls stub is replaced by the music_controls layout; an inflated id of
        // NO_ID leaves the inflated root with the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls layout, so they can only be found after the
        // stub has been inflated.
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
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once, so a value already set is kept.
        if (themeId == -1) {
            themeId = AppNames.getAppNameId(this);
        }

        boolean isRetaining = false;
        // Restores track info dialog state, the pending lookup and the status text saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was running when the state was saved; isRetaining
            // then asks the manager for the playlist with a zero age limit.
            if (pendingItem != null) {
                isRetaining = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last status text in the title view straight away instead of waiting for
            // the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh spinner request and the menu flags, so the menu built later
            // matches the state before recreation.
            progressStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read even without saved state, so an intent that recreates the screen
            // still asks for that track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is never requested at creation; only an explicit
        // AutoPlayTrack extra starts playback.
        autoPlayPending = false;

        // When the manager is idle this call decides how the playlist is obtained; when it is
        // busy, the manager's broadcast will deliver the playlist instead.
        if (!Audio71877_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71877_track_types, R.array.Audio71877_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean needShortDelay = showingTrackInfo || isRetaining;
                // Expandable lists are loaded from the saved JSON file with a maximum age of 0
                // when a dialog or lookup is being restored and 86400000 ms (one day) otherwise;
                // the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(needShortDelay ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built directly from the resource arrays, with the
                // stored shuffle and repeat modes and the class name as id, the same key and id
                // that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio71877/playlist_497626_529499_71877";
                expander = expander.withResources(this, R.array.Audio71877_track_files, R.array.Audio71877_track_titles, R.array.Audio71877_track_descriptions, R.array.Audio71877_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // Installs the adapter for the new playlist and may start an autoplay track if the
                // service is already connected.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71877_track_types, R.array.Audio71877_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the spinner; with no menu yet this only sets
            // progressStart for onCreateOptionsMenu.
            if (Audio71877_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * A value of -1 means no color was given. activeColor then becomes the primary text color of the
     * toolbar theme, or keeps its previous value when the theme has no toolbar_theme attribute.
     * inactiveColor is the toolbar theme's secondary text color, falling back to
     * activeColor. Shuffle and repeat start with the inactive tint; their indicator methods retint
     * them by mode.
     */
    private void applyThemeColors(int newThemeColor) {
        if (newThemeColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.obtainTheme(this, toolbarThemeAttr);
                newThemeColor = ThemeUtils.getPrimaryTextColor(toolbarTheme);
                activeColor = newThemeColor;
            }
        } else {
            activeColor = newThemeColor;
        }
        // inactiveColor starts as activeColor and is replaced by the toolbar theme's secondary
        // text color when that theme attribute exists.
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarThemeValue = ThemeUtils.obtainTheme(this, toolbarThemeAttr);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarThemeValue, activeColor);
        }

        // Play, pause, previous, next, title and both time views take the active color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playlist's playback state, so refreshList can
        // restore the scroll position next time.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not already bound and no bind is in flight; the connection callback sets
        // serviceBound.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // PLAYER_TYPE 0 selects the player type sent on every request from this screen.
            Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in the callback, so this bind runs whenever the cache service
        // has not connected yet.
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when the previous onStop has set it back to
        // null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =  new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until the service connects; onServiceConnected refreshes the
        // controls again.
        refreshPlayerUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager is saving or expanding, because an expansion started here
        // saves its result itself.
        if (playlistExpandable && !Audio71877_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before unbinding because the task reads this activity's service fields on
        // every item it checks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingPending is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Cleared views are looked up again the next time they are needed; AudioServiceReceiver
        // skips position updates while seekBar is null.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh spinner and clears any pending request for it.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is running, so onCreate reads null for GettingTrackInfo
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is visible; otherwise onCreate
        // reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStart);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
        super.onRestart();

        // Only expandable playlists are refreshed when the activity comes back from being stopped.
        if (playlistExpandable) {
            AdManager.reset();

            // The manager's stored status decides the action: EXPANDED expands again from
            // resources, SAVED loads the JSON with the one-day age limit, and any other status
            // does nothing.
            PlaylistStatus status = Audio71877_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup and drops its item before the superclass tears the
        // activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Dropping the service reference keeps any later callback from acting on it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds "audio_event" from the activity type name.
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_" + "event";
        return eventName;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and asks it to play the
                // playlist's current index, 0 when there is no playlist; nothing happens before
                // the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71877");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are only forwarded to the service as action intents.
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
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                // Same pattern as previous, with a MANUAL advance reason for the local playlist.
                if (isPlayingThisPlaylist()) {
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
                // SEQUENTIAL switches to SHUFFLE and any other mode switches back to SEQUENTIAL,
                // each with a confirmation toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        // playTrack does nothing unless the service is connected, but the Play analytics event
        // below is sent either way.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71877");
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id selects the action in
        // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist != null) {
            if (playlist.hasIndex(position)) {
                AudioItem item = playlist.get(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item, since the lookup needs
                    // it.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; the other sound entries only need their
                // flags.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Dialog 2 is refilled from the trackXxx fields on every show; its title falls back to
            // track_has_no_title.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // ARTIST
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when its value is
                    // non-empty, and hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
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

                    // ALBUM
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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

                    // YEAR
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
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

                    // SHOUTCAST
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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

                    // DESCRIPTION
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post so it runs after the
                            // dialog content has been laid out; this happens only when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                }
                break;
            // Preparing dialog 3 starts the info lookup for pendingItem, so every showDialog(3)
            // starts a new lookup.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose URL equals lastBadHtml gets its info at once without
                    // metadata; any other URL starts a metadata fetch.
                    if (item.trackType.isLiveStream()) {
                        if (!isNewTrackInfo(item.url)) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {
                            pendingItem = item;
                            MetadataTask metaTask = new MetadataTask(new Audio71877_StreamInfoListener(this, item));
                            infoTask = metaTask;
                            metaTask.execute(item.url);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio71877_TrackInfoListener(this, item);
                        // Local items are read from the app's assets; with folder "music" and URL
                        // "a.mp3" the asset opened is "music/a.mp3".
                        if (item.isLocal()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio71877_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Remote items are inspected from their URL in the background.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                } else {
                    // Without an item the failure runnable is posted and the error is recorded in
                    // analytics.
                    if (handler != null) {
                        handler.post(new Audio71877_TrackInfoFailure(this));
                    }
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            // Both OK and cancel clear the flag, so a later state save does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next showDialog(3) builds it again; without a running task nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface iface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the action bar with its own icon; otherwise the item
        // is removed.
        if (shareInMenu) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStart) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current track only when it is playing this playlist and
                // has a current index.
                if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:

                // Saves the scroll position and playback state before the list is rebuilt by the
                // expansion.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio71877");

                Analytics.trackTrackerEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio71877.this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share:
                String track = "";
                // Share text prefers the service's track: its title in listening_to unless it
                // equals no_track, plus the URL for streams; otherwise the local current item is
                // formatted.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrent();
                    track = formatTrackLabel(item2);
                }
                // With no track at all, the text names the app instead.
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppNames.getName(this, themeId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, track);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            // Repeat menu entries need a playlist and pass a null message, so they show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle entries change the mode and then still pass the item on to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled above is passed to the superclass, whose result is returned.
        if (!handled) {
            boolean superHandled = false;
            superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the stored modes each time the menu is
        // shown.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu mode = shuffle.getSubMenu();
            if (mode != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = mode.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu mode = repeat.getSubMenu();
            if (mode != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = mode.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressStart stays
     * true so onCreateOptionsMenu can expand it later.
     */
    private void updateRefreshVisibility() {
        boolean waiting = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        progressStart = waiting;
    }

    /**
     * Collapsing also clears progressStart, so a menu built later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStart = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance in its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // A service already paused on this playlist restarts the blinking time display.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter pla2 = null;
                    if (adapter != null) {
                        pla2 = (PlaylistAdapter)adapter;
                    }
                    if (pla2 != null) {
                        pla2.setPlaylist(servicePlaylist);
                    }
                }
                // A requested track wins over autoPlayPending, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the stored modes even if the service's playlist differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Calls selectFile with the shared cache file name, then mergeAndDelete with this
            // activity's own file name, before any record is checked.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71877_cache.dat");
            // The sync task compares cache records with the files on disk and the current playback
            // state.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio71877.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTaskRef = null;
        }
    };

    /**
     * True only when both the service and the playlist exist and the service's playlist matches
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a connected cache service and a non-empty name; the file must exist at the path the
     * cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it plays this playlist, so another screen's playback
        // still shows the play button here.
        if (playing) {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // The confirm dialog sends OK to the system's write-settings screen for this package with
        // request code 50, handled in onActivityResult; cancel or dismissal drops the pending
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void handleStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        // Sound requests also need external storage write access; without it the request waits for
        // the user or the system dialog.
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains it first; the system
            // request then reuses pendingRequestCode so onRequestPermissionsResult gets the menu
            // group.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio71877.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
                // maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // With the permission already granted, the group picks the sound type and the stored
        // position picks the track.
        switch (requestCode) {
            case 1:
                setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending request is cleared once it has been carried out.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a playlist and an item at the position.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasIndex(index)) {
                    item = playlist.get(index);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type, and ringtones
                    // are refused on devices without telephony.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its answer arrives as a local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int flags = 0;
        // The item id is the row position set by populateContextMenu; -1 is passed to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem tr = playlist.get(position);
                        if (tr != null) {
                            tr.trackType.isLiveStream();
                            // The lookup starts when onPrepareDialog runs for dialog 3 and reads
                            // pendingItem.
                            pendingItem = tr;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Sound entries first need write-settings access, then storage access;
                        // each step can stop to ask the user.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(position);
                            if (audioItem != null) {
                                // Share text for one row, falling back to the app name when the
                                // label is empty.
                                String trackLabel = formatTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppNames.getName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playPending = playlist.get(position);
                        // Download-then-play works only for cacheable, non-live items.
                        if (playPending != null && playPending.isCacheable() && !playPending.trackType.isLiveStream()) {
                            int request = IdGenerator.next();
                            Playlist list = playlist;
                            String title = playPending.title;
                            // This PLAY intent is wrapped in a PendingIntent and handed to the
                            // cache service, which can fire it after the download; it carries the
                            // track index, playlist id, manager prefix, title and a second
                            // PendingIntent that reloads the playlist file.
                            Intent play = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
                            play.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
                            play.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                play.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", list.id);
                            }
                            play.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71877_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.elrebex.online13.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio71877_PlaylistManager.createLoadIntent(this, "Audio71877_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            play.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent pending = PendingIntent.getService(this, request, play, 0);
                            if (pending != null) {
                                // The bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(playPending.url, false, true, pending);
                                } else {
                                    Intent download = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.elrebex.online13.extra.FROM_URI", playPending.url);
                                    download.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                                    download.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pending);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Audio", "Play", "Audio71877");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem hd = playlist.get(position);
                        // A plain download: AUTOPLAY false and no play intent.
                        if (hd != null && hd.isCacheable() && !hd.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(hd.url);
                            } else {
                                Intent service = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.elrebex.online13.extra.FROM_URI", hd.url);
                                service.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.get(position);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71877");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop from the menu apply only when the service plays this
                        // playlist and the row is playable.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Restarting from the beginning seeks to 0 and zeroes the stored progress
                        // for the row's URL; when the service plays another list, only the stored
                        // progress is zeroed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(position), 0);
                            }
                            flags = 1;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                            flags = 1;
                        }
                        // flags marks that stored progress changed, so the rows are redrawn.
                        if (flags != 0) {
                            RecyclerView.Adapter pla = recyclerView.getAdapter();
                            if (pla != null) {
                                pla.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.get(position);
                        if (cacheItem != null) {
                            // The bound cache service deletes the file directly; otherwise a
                            // DELETE intent does it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI", cacheItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service and the local playlist, then the indicator, then the
        // preferences.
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
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        // Menu callers pass null, so only the control button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local playlist at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it does not contain every item of
                // the local playlist, so a list that shares the local items is not shuffled a
                // second time.
                boolean differentPlaylist = playlist == null || !p.containsAll(playlist);
                if (differentPlaylist) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, which getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once and its text replaced on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            // OFF uses the repeat icon in the inactive color, ALL_TRACKS the repeat icon in the
            // active color, and ONE_TRACK the repeat-one icon in the active color.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; every other mode
            // resets the icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // Callers assign the new list to the playlist field first, so this compares the
                // service's list with the new one; a service list that does not match the new
                // playlist is left alone.
                if (!current.isSameList(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points at the item
                    // the service is playing; otherwise that item is looked up in the new list,
                    // first as an item and then by URL.
                    int findIndex = current.getCurrentIndex();
                    if (findIndex == -1 || !AudioItem.isSameTrack(current.get(findIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            findIndex = newPlaylist.indexOf(currentTrack);
                            if (findIndex == -1) {
                                findIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            findIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.hasIndex(findIndex)) {
                        newPlaylist.setCurrentIndex(findIndex);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false with no service, true when the
                // service has no playlist or its playlist matches the old local one.
                boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio71877_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // The loaded list takes the stored modes, so file contents cannot override the
                    // user's choice.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    // A service that was playing the old list is given the new one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // If the service is paused on the new list, the time display blinks again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the tracks are expanded from resources instead.
                expandPlaylist();
            } else if("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that the result is not saved here, because the
                // expand request asked the manager to save it.
                boolean wasPlaying = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio71877_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Every expansion result ends the refresh spinner.
                stopRefreshAnimation();
            } else if ("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.elrebex.online13.Audio71877.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; an unknown name makes
                // valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) { return; }

        // The first call creates the adapter with this activity as click and menu listener; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio71877));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter pla = null;
            if (adapter != null) {
                pla = (PlaylistAdapter)adapter;
            }
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by savePlaybackState; without one it scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !isSame): a stopped service, or one paused
                // on another playlist, starts the requested track, while one paused on this list
                // keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                // Without any autoplay request the flags are left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylist(long statusAge)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.elrebex.online13.Audio71877.PlaylistManager.action.LOAD", null, this, Audio71877_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71877_playlist.json");
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", statusAge);
        this.startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71877_PlaylistManager.class);

        // The placeholder playlist is built without resources but carries the same key, id and
        // modes, and is handed to the manager before the expand request.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71877/playlist_497626_529499_71877";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expanderPlaylist = expander.build();
        Audio71877_PlaylistManager.setLoadedPlaylist(expanderPlaylist);

        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71877_track_files);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71877_track_titles);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71877_track_descriptions);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71877_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71877_playlist.json");
        // The manager saves the expanded list, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, or records the request until the menu exists.
        updateRefreshVisibility();
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode makes
            // valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object is
        // returned.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same scheme as getRepeatMode with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup counts as finished at once, so a state save made before the posted runnable
        // does not record it as running.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog before the info dialog is shown.
                    removeDialog(3);

                    // The metadata is compared by reference with StreamMetadata.empty(), so only
                    // real metadata adds the stream title and the status block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String NL = System.getProperty("line.separator");
                        // The stream's current title follows the item title after a blank line; an
                        // empty stream title leaves the item title alone.
                        trackTitle = metadata.getTitle().length() > 0 ? item.title + NL + NL + metadata.getTitle() : item.title;

                        String status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // The status block has five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackShoutcast = status + NL + currentListeners + NL + peakListeners + NL + maxListeners + NL + bitrate;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so their sections are hidden in
                    // dialog 2.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog.
                    showDialog(2);

                    // The analytics label depends on whether the URL equals lastBadHtml.
                    String counterName = isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", counterName);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts.
     */
    private boolean isNewTrackInfo(String lastUri) {
        String badHtml = lastUri;
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so other
            // screens' playback does not change these controls.
            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) {
                return;
            }

            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                // The state name arrives as a string extra and is turned back into PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.elrebex.online13.extra.STATE"));
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Playing refreshes every control, shows pause and stops the blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Preparing shows the new title, shows pause and resets the position to 0:00
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the position, shows play, stops the blinking and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String text = "";
                            setTrackTitle(text);
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they can show the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unknown, for example after
                // onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text on a stopped service blanks the
                // title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    boolean stopped = audioService == null ? false : audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
        Audio71877 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs only when a playlist and the cache service both exist; otherwise nothing
            // changes.
            Playlist list = activity.playlist;
            boolean anyChanges = false;

            if (list != null && activity.cacheService != null) {
                // Both network and storage conditions are read once per run, not once per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isCachingAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands as the current
                    // item, so no row counts as current.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            // The current row's cache record is compared with the service's live
                            // state below.
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // 1) check if this cache item has changed downloaded status.
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded loses the flag when its file
                                    // is gone or the storage cannot be read.
                                    boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setDownloaded(key, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                // Queue and playback checks use the state read from the record
                                // before the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // 2) check queued items that potentially can now download.
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    // 3) check if this cache item has changed streaming playback state.
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    activity.cacheService.setStatus(key, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download checks run; queued and playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // 1) check if this cache item has changed downloaded status.
                                if (cacheItem.downloaded) {
                                    boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cached) {
                                        anyChanges = true;
                                        activity.cacheService.setDownloaded(key, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is true when any record changed, which tells onPostExecute to redraw the
            // list.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw when the task was cancelled, for example by onStop.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can be saved and shown later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // Both time setters look up their view lazily and cache it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetBlink() {
        if (blinker != null) {
            // Stops the blinking and leaves the time visible; with no time view known it does
            // nothing.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void playTrack(int currentTrack) {
        if (playlist != null) {
            // The current index changes even when playback cannot start, so the list still shows
            // the selection.
            playlist.setCurrentIndex(currentTrack);
        }
        // refreshList installs a PlaylistAdapter, so the cast holds once the list has been shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentTrack) : null;
        if (item != null && audioService != null) {
            // The service receives this playlist without play-on-load, then a PLAY intent for the
            // chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio71877.this, audioService.getClass());
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", currentTrack);
            startService(intent);

            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;

            // When the service is not bound, the same intent binds it, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service playing this playlist enables the seek bar; any other case resets the
            // controls to the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when the title view has not been cached or
                    // the current status is empty or no_track, so an error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int seekPos = audioService.getPosition();
                    // -1 from getPosition or getDuration shows as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        String progress = TimeFormatter.format(seekPos);
                        setCurrentTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    String total = "0:00";
                    if (length != -1) {
                        total = TimeFormatter.format(length);
                    }
                    setTotalTime(total);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // While playing, the progress updater starts one second later and keeps
                        // reposting itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only while it plays this list, but the time
                        // text follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String progressTime = TimeFormatter.format(progress);
                                setCurrentTime(progressTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // Rows are redrawn so none stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    {
        // Instance initializer: the runnable can reach itself through the progressUpdater field to
        // post its next run.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            String progress = TimeFormatter.format(seekPos);
                            setCurrentTime(progress);
                        } else {
                            seekBar.setProgress(seekPos);
                            setCurrentTime("0:00");
                        }

                        boolean isPlaying = audioService.isPlaying();

                        // The chain stops when the service is no longer playing, and also when
                        // seekBar is null, as after onStop.
                        if (isPlaying) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.elrebex.online13.Audio71877.PlaylistManager.action.SAVE", null, this, Audio71877_PlaylistManager.class);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71877_playlist.json");
        // The manager saves the playlist it holds as loaded, so this playlist is handed over
        // before the SAVE request.
        Audio71877_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles OK and Cancel and tells them apart by the button
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 stored as 0, and read back by
            // refreshList.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The playlist's playback state and current index are stored with the row.
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);

                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously before the activity goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups passed by handleStoragePermission; a grant
        // sets the sound for the stored position.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whether the permission was granted or denied.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission;
        // if access was granted and a request is pending, the storage check continues, otherwise
        // the request is dropped.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
