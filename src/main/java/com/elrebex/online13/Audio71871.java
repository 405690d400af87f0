/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a track title, and drives playback by sending action intents to a bound
 * AudioService. The playlist is either built straight from resource arrays or loaded and expanded
 * by Audio71871_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new list for the adapter and the service. onStart binds the
 * audio and cache services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so service references are usable only between these calls. Context menu entries set
 * ringtones after write-settings and storage permission checks, share a "listening to" text, show
 * a track info dialog, and control cached downloads. CacheSyncTask checks cache entries against
 * files on disk and refreshes the rows when anything changed.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the player buttons and, as PlaylistAdapter's track
 * click and track menu listener, receives row taps in onItemClick and builds row menus in
 * populateContextMenu. In those menus the group id carries the action and the item id carries the
 * track index, which onContextItemSelected decodes.
 */
public class Audio71871 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through AppNames, and
     * both share paths use it for a fallback text when no track text can be built.
     */
    int appNameId = -1;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * True while the track info dialog (id 2) should be on screen. showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. It is saved in the instance state, onPrepareDialog
     * fills the dialog only while it is set, and onCreate passes a max age of 0 to loadPlaylist
     * when it is restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog scrolls back to it; showTrackInfo resets it to 0 for each
     * newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The five trackInfo strings hold the text the dialog shows. showTrackInfo fills them (album,
     * artist and year as empty strings) before showDialog(2), and onPrepareDialog hides each
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Context menu group 6 sets it before showDialog(3) and
     * onPrepareDialog reads it to start the fetch. It is saved as a parcelable, and a non-null
     * restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against track urls by isNewBadHtml and carried through the instance state. Being
     * volatile, a write made on one thread is seen by reads on any other thread.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * True when the track resources need the playlist manager instead of being built directly. It
     * decides between loadPlaylist and a direct build in onCreate, whether onStop saves the
     * playlist, and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once a playlist and the service are both present. onCreate sets
     * it to false, and the service connection and refreshAdapter each clear it after acting on it.
     */
    private boolean playFirstOnLoad;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Code checks it
     * against the no_track string to tell whether a real title is showing, and it survives
     * recreation through the instance state.
     */
    private String statusText;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been created or the refresh action was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is there. It is saved so a spinner in progress resumes
     * after recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; only playlists that can be expanded get it.
     */
    private boolean needRefreshAction;
    /**
     * Content of the track info dialog, inflated once in onCreateDialog and searched again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Cache check started on each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    // Broadcast receiver for receiving AudioService messages
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * leaves it in place, so code checks it for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Some actions call it directly and fall back to an
     * intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private TrackInfoTask pendingTask;
    private SeekBar seekBar;
    /**
     * Permission flow in progress: which context action (1, 2 or 3) and which track are waiting
     * for write-settings or storage permission. -1 in both means nothing is pending. Every
     * outcome, whether granted, refused or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * The starting tint for the controls; applyTheme replaces activeColor and inactiveColor from
     * the toolbar theme or the swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart and
     * playTrack do not bind twice. onStop clears both flags only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them; showShareButton decides whether the toolbar keeps its
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareButton = true;
    // Play controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick, so ticks alternately show and hide the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Started while the playlist is paused to flash the current time; stopBlinker stops it and
     * leaves the time visible. The runnable does nothing until the current-time view has been
     * looked up.
     */
    private Blinker blinker =
            new Blinker(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Created during activity construction on the main thread, so runnables posted here run on the
     * UI thread. showTrackInfo and the info-task error paths post to it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so polling ends after a pause or stop until refreshPlayerState posts it again. A
     * position of -1 means none is known and shows 0:00.
     */
    private Runnable progressRunnable =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            // Without a known position the label is reset rather than formatted.
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            };


    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * the service connection and refreshAdapter finds both a playlist and a service first plays
     * it, then resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Bound to AudioService, get the service instance from the binder.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    // refreshPlayerState needs audioService to be set, so it runs only after the
                    // binder has been unwrapped.
                    serviceBound = true;
                    refreshPlayerState();
                    // After a rebind to a service paused on this playlist, the time starts
                    // blinking again, matching the Paused broadcast handling.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    // Reconciles the screen's playlist with the service. A service without tracks
                    // gets this list with play-on-load off. A service already holding a matching
                    // list keeps its own object, and the screen and adapter switch to that same
                    // instance so both see one current index and state. A service playing a
                    // different list is left alone.
                    if (playlist != null && audioService != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist == null || audioPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                        } else if (playlist.matches(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                        // An explicit auto-play track takes priority over playFirstOnLoad, and
                        // both are cleared so a later reconnect does not start playback again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstOnLoad = false;
                        } else {
                            if (playFirstOnLoad) {
                                playTrack(0);
                                playFirstOnLoad = false;
                            }
                        }
                    }
                    // Icons are set from the stored preferences, since the service may have been
                    // holding its own modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is cleared; audioService keeps its last reference, so onStart
                    // binds again and the null checks elsewhere do not trip.
                    serviceBound = false;
                }
            };

    /**
     * On connect, the shared cache file is selected and the screen's own cache file name is passed
     * to mergeAndDelete before CacheSyncTask starts. The task reads activity.cacheService in the
     * background, so it must start only after the field is set.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    cacheService.selectFile("audio_cache.dat");
                    cacheService.mergeAndDelete("Audio71871_cache.dat");
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio71871.this;
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    // Losing the cache service also drops pendingTask.
                    pendingTask = null;
                }
            };
    /**
     * Builds the share text as "title (album, artist, year)", leaving out empty parts and adding
     * the url for streams. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". Without a title the url alone is used, and a null item gives an empty string.
     * The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                nowPlayingText = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Stream entries also carry their url, separated by one space when a title is
                // present.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Applies a ringtone, notification or alarm sound once the storage write permission is held.
     * The pending fields are stored first because the rationale dialog and
     * onRequestPermissionsResult finish the work later. There are three paths: permission held, so
     * it applies now; a rationale is due, so a confirm dialog asks first; otherwise the system
     * request is made directly.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission using pendingRequestCode, so
                                // onRequestPermissionsResult can map it back to a sound type. Any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio71871.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to the sound types getTypeName accepts: 1 to 1, 2 to 2, 3 to 4.
            // Any other code applies nothing, and the pending state is cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands from the
     * resources on the second. The max age is 0 or 86,400,000 ms (1000 * 60 * 60 * 24), depending
     * on the caller.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent managerIntent =
                new Intent(
                        "com.elrebex.online13.Audio71871.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio71871_PlaylistManager.class);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71871_playlist.json");
        managerIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(managerIntent);
    }

    /**
     * Ends the fetch: cancelling the progress dialog no longer cancels a task, and no item is
     * saved with the instance state.
     */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog of an earlier track, so showDialog(2) builds it again.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called with an item's fetched info, possibly from a task callback, so the state is cleared
     * at once and the dialog work is posted to the UI-thread handler. The runnable removes the
     * progress dialog (id 3), stores the dialog strings, then shows dialog 2, whose
     * onPrepareDialog reads those strings, so they must be set first.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String title;
                            String album;
                            String artist;
                            String year;
                            String description;
                            String shoutcast;
                            String separator = System.getProperty("line.separator");
                            // StreamMetadata.empty() is compared by reference, so only that shared
                            // empty object skips the stream details.
                            if (metadata != null && metadata != StreamMetadata.empty()) {
                                String streamTitle = metadata.getTitle();
                                // A non-empty stream title goes under the item title after two
                                // line breaks.
                                if (streamTitle.length() > 0) {
                                    streamTitle = separator + separator + streamTitle;
                                }
                                title = item.title + streamTitle;
                                // Five lines joined by the platform line separator: online or
                                // offline status, current and unique listeners, peak, maximum and
                                // bitrate.
                                shoutcast =
                                        getString(
                                                metadata.online != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline)
                                                + separator
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                                + separator
                                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                                + separator
                                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                                + separator
                                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                title = item.title;
                                shoutcast = "";
                            }
                            artist = "";
                            album = "";
                            year = "";
                            description = item.description;
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            // The analytics label depends only on whether the url differs from
                            // lastBadHtml.
                            Analytics.trackTrackerEvent(
                                    "Audio",
                                    "Show Track Info",
                                    isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                        }
                    });
        }
    }

    /**
     * Tints the shuffle button by mode. SHUFFLE keeps the current drawable and uses activeColor.
     * SEQUENTIAL and any other mode set the plain shuffle drawable and use inactiveColor. Nothing
     * happens until the controls are inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int shuffleColor;
            switch (mode) {
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen. The service list is shuffled only when it lacks some track of the
     * screen's list, or there is no screen list, so one object shared by both is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioPlaylist.containsAll(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads, so the choice outlives the
        // service and the activity. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toggle button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat drawable and tint. The final tint is activeColor for ALL_TRACKS and
     * ONE_TRACK and inactiveColor for OFF and any other mode; only ONE_TRACK uses the repeat-one
     * drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int repeatColor;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(repeatColor);
                    repeatColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, so playback picks up the mode even when the screen has no
     * playlist, then the playlist, the icon and the REPEAT_MODE preference that getRepeatMode
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so the callers switch on which. Canceling with back or
     * outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when playing and the service is playing this screen's list, otherwise play.
     * When both buttons exist exactly one is visible. The buttons are looked up lazily and cached.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean show = (isPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. Example: lastBadHtml null and
     * url "x" gives true, url null gives false, url equal to lastBadHtml gives false. Dialog 3
     * fetches stream metadata only when it is true.
     */
    private boolean isNewBadHtml(String url) {
        boolean result;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Asks the user to grant the system write-settings permission. OK opens that settings screen
     * for this package with request code 50, and onActivityResult resumes the sound request from
     * the pending fields. Declining or canceling clears them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen for this app
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Moves the service over to the newly loaded playlist, keeping its current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new list exist. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service's list is not the screen's current list, it is replaced only if
                // it matches the new list, and the new list is first pointed at the track the
                // service is playing. When it is the screen's list, only the playback state is
                // copied.
                if (!audioPlaylist.isSameList(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the index of current track in the new track list
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The old index is kept only if it still names the service's current item.
                    // Otherwise the track is searched in the new list by item, then by url; -1
                    // means it was not found.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(
                            audioPlaylist.get(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentIndex = newPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is missing or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.hasIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's state so rows and controls keep showing
                // playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is set back to 0 every time the service gets a list.
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty and null text show nothing. The toast is made once with empty text and then reused.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out activeColor and inactiveColor and tints the controls. A body color of -1 means
     * none was supplied, so the primary text color of the toolbar theme is used. If no toolbar
     * theme is set either, activeColor keeps its earlier value. inactiveColor falls back to
     * activeColor unless the theme gives a secondary text color.
     */
    private void applyTheme(int bodyBackColor) {
        if (bodyBackColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                bodyBackColor = activeColor;
            }
        } else {
            activeColor = bodyBackColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later retint them by mode.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track after checks in order: external storage mounted, a
     * playlist present, a valid index, not a live stream, and a phone service when type is 1. Each
     * failed check only shows a long toast naming the reason. The outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int i, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.hasIndex(i) ? playlist.get(i) : null);
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Type 1 needs a device with telephony; types 2 and 4 are allowed on any
                        // device.
                        if (hasPhoneService() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        // getTypeName throws for types other than 1, 2 and 4, so callers may pass
                        // only those.
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the label once and caches it; a missing view is skipped.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Moves the screen's cursor to the track, hands the list to the service with play-on-load off,
     * and sends the service's play action with TRACK_INDEX. The item is read through the adapter,
     * so nothing plays before refreshAdapter has set one. Without a bound service it binds with
     * the same intent; with one, the controls are refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);
                String intentAction = audioService.getPlayAction();
                Intent intent =
                        new Intent(
                                intentAction,
                                null,
                                Audio71871.this,
                                audioService.getClass());
                intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Make sure the titleView is reloaded
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // The play intent is also used to bind, so onServiceConnected refreshes the UI
                    // once the connection arrives.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the sound type codes used by setRingtone to the display name of the sound. Any other
     * value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int result;
        switch (type) {
            case 1:
                result = R.string.ringtone;
                break;
            case 2:
                result = R.string.notification_sound;
                break;
            case 4:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    /**
     * statusText is recorded even when the view cannot be found, so no-track checks still work
     * before the controls exist.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A fresh playlist
     * carrying the current key, id and modes is installed as the manager's current list before the
     * service starts, and the resource ids and file name go in the extras. SAVE_AFTER_EXPANDING
     * asks for the result to be stored. The spinner started here stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent managerIntent =
                new Intent(
                        "com.elrebex.online13.Audio71871.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio71871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71871/playlist_497626_529499_71871";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio71871_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71871_track_files);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71871_track_titles);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71871_track_descriptions);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71871_track_types);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71871_playlist.json");
        managerIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new list, then scrolls to the row
     * savePlaybackState stored. Auto-play runs only when the service is stopped, or paused on a
     * different list, so a track already playing on this list is not restarted. autoPlayTrack is
     * cleared whether or not it played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71871));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own file, unlike getPrefs, and listIndex defaults to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame) ) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, playFirstOnLoad stays as it is.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A fixed preference file name holds the shuffle and repeat choices, so every screen that
     * opens this file shares them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.elrebex.online13.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF. The playlist or service fallback runs only
     * if the preferences object is null. An unrecognized stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
                (prefs != null
                        ? Playlist.RepeatMode.valueOf(
                        prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                        : null);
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
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name also throws.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
                (prefs != null
                        ? Playlist.ShuffleMode.valueOf(
                        prefs.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null);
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
     * Saves the first fully visible row, or 0 when none is, for refreshAdapter to scroll back to.
     * When a playlist exists, its playback state name and current index are saved too. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The service may be playing a list from another screen; every broadcast and control that
     * should affect only this list checks this first.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23, changing system sounds needs the user-granted write-settings permission that
     * Settings.System.canWrite reports; earlier versions treat it as held.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager is treated as having phone service, so only a reported phone type
     * of NONE blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, refreshSpinning remembers the request for onCreateOptionsMenu.
     * Otherwise the item's action view is expanded at once.
     */
    private void startRefreshProgress() {
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up on each call because onStop drops the reference. When this list plays, the bar is
     * enabled and seeded, and polling resumes while playing. Otherwise everything resets to the
     * no-track state and the rows redraw.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && Audio71871.this.isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the label only when none is shown, so now-playing
                    // text set by broadcasts is not overwritten.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String currentText;
                    int seekProgress = audioService.getPosition();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        currentText = TimeFormatter.format(seekProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    String totalText;
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        totalText = TimeFormatter.format(dur);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh. Only drags by the user seek, and only
                // while the service plays this list, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (Audio71871.this.isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so setCurrentPlaylist must run
     * before startService.
     */
    private void savePlaylist() {
        Intent managerIntent =
                new Intent(
                        "com.elrebex.online13.Audio71871.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio71871_PlaylistManager.class);
        managerIntent.putExtra(
                "com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71871_playlist.json");
        Audio71871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Needs the time view to have been looked up; afterwards the time stays visible rather than
     * being left hidden mid-blink.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A negative index, such as a row whose position is unknown, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71871");
    }

    /**
     * Builds a row's menu with the action in the group id and the track index in the item id, the
     * two values onContextItemSelected decodes. Track info is offered only when the item exists.
     * The ringtone entry also needs phone service. Invalid indexes or a missing playlist give an
     * empty menu.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.hasIndex(trackIndex)) {
                AudioItem item = playlist.get(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(
                            1,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(
                            4,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71871_activity_title);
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
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached for the "material"
        // style.
        return activityHelper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * the permission is now held and a request is pending, the storage step runs. Otherwise the
     * pending request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play, pause and stop are sent to the service as action
     * intents. Previous and next ask the service when it plays this list, and otherwise move the
     * screen's own cursor and redraw rows without starting playback. Shuffle toggles between its
     * two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service is given this list before playing, so play resumes this screen
                    // even if another list was loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    String intentAction = audioService.getPlayAction();
                    intent =
                            new Intent(
                                    intentAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    // Plays the screen's current track, or index 0 when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71871");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    intent =
                            new Intent(
                                    pauseAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    intent =
                            new Intent(
                                    stopAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isPlaylistPlaying guarantees audioService is non-null here.
                if (isPlaylistPlaying()) {
                    String prevAction = audioService.getPrevAction();
                    intent =
                            new Intent(
                                    prevAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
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
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    String nextAction = audioService.getNextAction();
                    intent =
                            new Intent(
                                    nextAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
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
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
                break;
        }
    }

    /**
     * Decodes the row menu: the item id is the track index and the group id the action. -1 or an
     * unknown group goes to super. Groups 1 to 3 set sounds, checking write settings before
     * storage. Group 4 shares and 6 shows info. Groups 11 to 19 play, download, cancel, pause,
     * stop, rewind or delete cached tracks. Every handled group returns true, even when its checks
     * let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        switch (type) {
            case 1:
                // Each sound action runs only while its feature flag is set. Without
                // write-settings permission the user is asked first, and onActivityResult
                // continues the request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // If the built text is empty, the app name is used instead.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.get(trackIndex);
                    if (item2 != null) {
                        item2.trackType.isLiveStream();
                        // Group 6 only records the item; showing dialog 3 makes onPrepareDialog
                        // start the fetch.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and the same request code would be
                        // shared, and the extras of an earlier one would be reused.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent =
                                new Intent(
                                        "com.elrebex.online13.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        intent.putExtra(
                                "com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71871_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.elrebex.online13.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist,
                        // along with the playlist id and manager prefix, so the service can play
                        // the track after the download finishes even when this screen is gone.
                        Intent managerIntent =
                                Audio71871_PlaylistManager.createLoadIntent(
                                        this, "Audio71871_playlist.json");
                        final PendingIntent loadIntent =
                                PendingIntent.getService(
                                        this, IdGenerator.next(), managerIntent, 0);
                        intent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent playIntent =
                                PendingIntent.getService(
                                        this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // The bound cache service is called directly. Without it, the same
                            // download goes through a DOWNLOAD intent with AUTOPLAY set and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.elrebex.online13.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra(
                                        "com.elrebex.online13.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.elrebex.online13.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.sendEvent("Audio", "Play", "Audio71871");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.trackType.isLiveStream()) {
                        // Download only: the bound service is called directly, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.elrebex.online13.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.elrebex.online13.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Play", "Audio71871");
                break;
            case 16:
                // Pause and stop act only when the service is playing this list and the index is
                // playable there, so they never touch another screen's playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayableAt(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    String intentAction = audioService.getPauseAction();
                    Intent intent =
                            new Intent(
                                    intentAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayableAt(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    String intentAction = audioService.getStopAction();
                    Intent intent =
                            new Intent(
                                    intentAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Restarting a track: if it is the service's track, playback seeks to 0.
                    // Either way the stored progress for its url in the cache goes back to 0, and
                    // the rows redraw when something was reset.
                    boolean isCurrent = (playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayableAt(trackIndex));
                    boolean modified = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion uses the bound cache service when present, otherwise a
                            // DELETE intent carrying the url.
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent =
                                    new Intent(
                                            "com.elrebex.online13.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.elrebex.online13.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in this order: inflate the music controls, wire the buttons, create the
     * list, restore saved fields, read the auto-play extra, then obtain the playlist. An
     * expandable playlist is loaded through the manager, while a fixed one is built from the
     * resource arrays and shown at once. If the manager is already loading, no second request is
     * sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71871_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its layout file instead of
            // taking the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View itemView = musicControls.inflate();
            if (itemView == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }
        boolean scrollPastHeader = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending before recreation makes the playlist load below use a max
            // age of 0.
            if (pendingItem != null) {
                scrollPastHeader = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        if (!Audio71871_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio71871_track_types, R.array.Audio71871_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // 0 is passed when track info was on screen or pending; otherwise 86,400,000 ms,
                // which is 1000 * 60 * 60 * 24.
                if (showingTrackInfo || scrollPastHeader) {
                    maxAge = 0;
                } else {
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio71871/playlist_497626_529499_71871";
                expander = expander.withResources(
                        this,
                        R.array.Audio71871_track_files,
                        R.array.Audio71871_track_titles,
                        R.array.Audio71871_track_descriptions,
                        R.array.Audio71871_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // During a load that is still running, the flags are derived again only on a fresh
            // start; after recreation the restored values stay.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio71871_track_types, R.array.Audio71871_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71871_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyTheme that no body color is known yet; onToolbarSwatchReady applies the
        // real one later.
        applyTheme(-1);

    }

    /**
     * Builds the managed dialogs once per id. Dialog 2 shows the track info view and clears
     * showingTrackInfo on OK or cancel, so it is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it stops a running fetch and removes the dialog,
     * so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog =
                        builder
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                dialog = progressDialog;
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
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
     * The share item shows as an icon when enabled and is removed otherwise. The refresh item
     * stays only for playlists that need it, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch with interruption and drops the references to the pending item
     * and the service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before rebuilding, so refreshAdapter returns to it. The
     * share text comes from the service title (skipping no_track) plus the url for streams,
     * otherwise from the screen's current track, otherwise from the app name. The shuffle entries
     * leave isHandled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio71871");
                Analytics.trackTrackerEvent("Audio", "Refresh", null);
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent =
                            new Intent(
                                    stopAction,
                                    null,
                                    Audio71871.this,
                                    audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrent());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                isHandled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                // isPlaylistPlaying makes audioService and its playlist non-null for this
                // condition.
                if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Saves the scroll row, playlist state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Runs each time a managed dialog is about to show, including when the framework shows it
     * again after recreation. For dialog 2 each of the artist, album, year, stream and description
     * sections is shown only when its text is non-empty. For dialog 3 the fetch for pendingItem
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            // An empty title falls back to the track_has_no_title string.
                            title.setText(
                                    (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                            ? trackInfoTitle
                                            : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View rule = trackInfoView.findViewById(R.id.artist_line);
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        rule = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        rule = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        rule = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        rule = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog's layout, when
                                    // the content height is known.
                                    scrollView.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream metadata only when isNewBadHtml is true for their
                    // url; otherwise the info shows at once with empty metadata.
                    boolean isStream = item.trackType.isLiveStream();
                    if (isStream) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            MetadataTask.AudioListener metadataCallback = new Audio71871_StreamInfoListener(this, item);
                            MetadataTask task = new MetadataTask(metadataCallback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio71871_TrackInfoListener(this, item);
                        // Local tracks read an asset under the playlist folder, when one is set.
                        // If the asset cannot be opened, the fetch state is cleared and a fallback
                        // is posted. Other tracks are fetched from their url.
                        if (item.isLocal()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String assetPath = item.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio71871_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item, a failure runnable is posted and the error is sent
                    // to analytics.
                    if (handler != null) {
                        handler.post(new Audio71871_TrackInfoFailure(this));
                    }
                    Analytics.trackTrackerEvent(
                            "Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK and ALL_TRACKS marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = (SubMenu) menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = (SubMenu) menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                final int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request codes 1, 2 and 3 to sound types 1, 2 and 4, as applySoundWithPermission
     * does, and applies the sound only when the first result is a grant. Pending state is cleared
     * for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen, expandable playlists are refreshed by manager status:
     * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio71871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(1000 * 60 * 60 * 24);
                }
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
        // Flags that the activity is being recreated with retained state; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state so onCreate can restore it. The dialog's scroll offset is
     * read from the live view and stored only while the dialog is showing, and onCreate defaults
     * it to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action unless it is already bound or binding, binds the
     * cache service, and registers the three local receivers that are not yet registered.
     * refreshPlayerState then shows the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.elrebex.online13.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's callback starts CacheSyncTask, so every start re-checks the
        // cache.
        if (!cacheBound) {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Set audio state receiver
            IntentFilter filter =
                    new IntentFilter(
                            "com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Receiver for SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Set playlist manager receiver
            IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        refreshPlayerState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, the cache
     * task is cancelled, both services are unbound, the receivers are removed, and cached views
     * are dropped so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio71871_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no toolbar color was supplied, so the control bar keeps its background; the body
     * color is passed on to applyTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBackgroundColor, int bodyBackColor) {
        if (actionBackgroundColor != -1) {
            toolbarColor = actionBackgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyBackColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's current list
     * with the stored modes, hand it to the service and rebuild the adapter; LOADED also saves it
     * and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding from the resources. Among errors, only ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Handle actions
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service is updated afterwards when it
                // had no list or held one matching the old screen list.
                boolean updateNeeded = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist spl = Audio71871_PlaylistManager.getCurrentPlaylist();
                if (spl != null) {
                    playlist = spl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateNeeded = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist spl = Audio71871_PlaylistManager.getCurrentPlaylist();
                if (spl != null) {
                    playlist = spl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elrebex.online13.Audio71871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's list. STATE_CHANGED switches the buttons, seek bar, time blinking and title for
     * each state and then redraws the rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handle actions
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Ignore messages from a different source
                return;
            }
            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; an unknown name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        refreshPlayerState();
                        // Play button becomes a pause button
                        updatePlayControls(true);
                        stopBlinker();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Play button becomes a pause button
                        updatePlayControls(true);
                        stopBlinker();
                        String currentText = "0:00";
                        if (seekBar != null) {
                            int position = 0;
                            seekBar.setProgress(position);
                            setCurrentTime(currentText);
                        } else {
                            setCurrentTime(currentText);
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        currentText = "0:00";
                        if (seekBar != null) {
                            int position = 0;
                            seekBar.setProgress(position);
                            setCurrentTime(currentText);
                        } else {
                            setCurrentTime(currentText);
                        }
                        // Pause button becomes a play button
                        updatePlayControls(false);
                        stopBlinker();
                        // A stopped player clears a real title to an empty label but leaves the
                        // no_track text in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekProgress =
                            intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.format(seekProgress));
                }
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // showing, the new text is replaced by an empty string, so a stopped player shows
                // no stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText =  "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Runs in the background to bring the cache records in line with the files on disk and the
     * service's state. The activity field must be set before execute, because doInBackground reads
     * the playlist and both services through it. The result is a Boolean telling whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio71871 activity;

        // Can use UI thread here
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean isChanged = false;
            Playlist playlist = activity.playlist;
            AudioCacheService service = activity.cacheService;
            if (playlist != null && service != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isCachingAllowed();
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // When the service plays another list, an empty item stands in as the current
                    // one.
                    boolean isPlaylistPlaying = activity.playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem =
                            (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean result = false;
                                    // A downloaded flag is kept only when the cache's storage can
                                    // be read and the cached file exists. Every entry flagged
                                    // downloaded whose file is missing is cleared by this branch.
                                    if (storageAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                String filename = cacheItem.fileName;
                                                if (filename != null && filename.length() > 0) {
                                                    String filepath =
                                                            activity.cacheService.getFilePath(filename);
                                                    File file = new File(filepath);
                                                    if (file.exists()) {
                                                        result = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!result) {
                                        activity.cacheService.setDownloaded(path, false);
                                        isChanged = true;
                                    }
                                } else {
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // is settled either way. It gets the flag when the file is
                                    // found, and drops to NONE otherwise. Both outcomes
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean result = false;
                                        if (storageAvailable) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    String filename = cacheItem.fileName;
                                                    if (filename != null && filename.length() > 0) {
                                                        String filepath =
                                                                activity.cacheService.getFilePath(filename);
                                                        File file = new File(filepath);
                                                        if (file.exists()) {
                                                            result = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (result) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setStatus(
                                                    path, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                                // With caching allowed, QUEUED entries are downloaded if cacheable
                                // and not live. Otherwise an entry marked PLAYING or STREAMING
                                // that is not the current track of this list is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (!canDownload
                                        || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistPlaying || !isCurrentItem) {
                                            activity.cacheService.setStatus(
                                                    path, CacheItem.CacheState.STOPPED);
                                            isChanged = true;
                                        }
                                    }
                                } else {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                            }
                            // The current track's entry takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files; no playing states are touched.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.isInCache(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean result = false;
                                    if (storageAvailable) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                String filename = cacheItem.fileName;
                                                if (filename != null && filename.length() > 0) {
                                                    String filepath =
                                                            activity.cacheService.getFilePath(filename);
                                                    File file = new File(filepath);
                                                    if (file.exists()) {
                                                        result = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!result) {
                                        activity.cacheService.setDownloaded(path, false);
                                        isChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean result = false;
                                        if (storageAvailable) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    String filename = cacheItem.fileName;
                                                    if (filename != null && filename.length() > 0) {
                                                        String filepath =
                                                                activity.cacheService.getFilePath(filename);
                                                        File file = new File(filepath);
                                                        if (file.exists()) {
                                                            result = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (result) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(isChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // A cancelled run leaves the list alone, and the rows are redrawn only when some cache
            // record changed.
            if (!isCancelled() && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
