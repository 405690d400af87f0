/*
 * Runs a music player screen: a control header (play, pause, previous, next, seek bar, times,
 * title, shuffle and repeat) above a RecyclerView of tracks. In onStart it binds to AudioService
 * and AudioCacheService and registers local receivers; onStop undoes each of these and saves the
 * playlist. The playlist is built directly from resource arrays, or requested from
 * Audio71878_PlaylistManager, which answers with PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts.
 * The activity and the service share one Playlist object when they match, so the current index,
 * shuffle and repeat must be applied to both. Track rows offer a track-info dialog, system sound
 * setting behind permission prompts, sharing, and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Shows an Audio play control and a list of tracks.
 */
public class Audio71878
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	//
	// Instance State
	//

    // Analytics category
	private static final String TRACK_TYPE = "Audio";

	private static boolean enabledByDefault = true;
	
	/**
	 * One helper shared by every instance of this activity; isParentReachable asks it, with the
	 * "material" argument, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	// Cached services
	private AudioService audioService;
	/**
	 * Registered with the local broadcast manager in onStart and unregistered and set to null in
	 * onStop. The null value is what lets the next onStart register a fresh receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set by cacheConnection when the cache service connects and cleared in onStop after
	 * unbinding. onStart binds only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the cache binder. Context-menu cache actions and CacheSyncTask call it directly
	 * when it is non-null; otherwise the cache actions send intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Same register-in-onStart, unregister-in-onStop lifecycle as audioServiceReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts. Same lifecycle as
	 * the other two receivers.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Obtained in onCreate. All three receivers are registered here, so they only see broadcasts
	 * sent through the app's LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	   
    // Cached layout views
    protected RecyclerView recyclerView;

    /**
     * Used by refreshAdapter to restore the row saved under "listIndex", by savePlaylistPosition
     * to read the first fully visible row, and by the go-to-current-track action.
     */
    protected LinearLayoutManager layoutManager;

	// The current playlist object
	private Playlist playlist;
	
	// True if the playlist can be loaded and expanded by the playlist manager
	private boolean playlistExpandable;
	/**
	 * True when the playlist comes from the playlist manager. onCreateOptionsMenu keeps the
	 * refresh item only while this is set. It survives recreation under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
			
	// True while the activity instance is being retained across a configuration change
	private boolean retainingInstance;
	
	// If true, play from the first track as soon as the playlist and the service are ready
	private boolean autoPlayPending;

	// Track index to play automatically, or -1
    private int autoPlayTrack = -1;
	
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText". refreshPlaybackUi replaces the title from the service only while this is
	 * null or equals the "no track" string.
	 */
	private String statusText;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * sees it and starts the animation once the item has been found.
	 */
	private boolean progressRequested;
    /**
     * The refresh action; while it is non-null its expanded action view serves as the progress
     * animation.
     */
    private MenuItem refreshMenuItem;

	private AudioCache loadingTask;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a stale pass never
	 * updates a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

    // Track info to display
    AudioItem pendingTrackItem;
    /**
     * Inflated in onCreateDialog(2), filled in onPrepareDialog(2), and read in onSaveInstanceState
     * for the description scroll offset.
     */
    private View trackInfoView;    // The view with the track info
    /**
     * True while the track-info dialog is open; the dialog's OK button and its cancel clear it.
     * onPrepareDialog(2) leaves the views untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the dialog's description ScrollView. Saved from the live view on
     * state save and re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch. Cancelling the progress dialog and onDestroy both cancel it and set
     * it to null; showTrackInfo and clearTrackInfoViews set it to null when the fetch is done.
     */
    TrackInfoTask trackInfoTask;

    // The last 7.html address that failed
    volatile String lastBadHtml;

	// Button views
	private ImageButton playButton;
	/**
	 * Play and pause occupy the same slot; updatePlayPauseButtons makes one of them VISIBLE and
	 * the other GONE.
	 */
	private ImageButton pauseButton;

    // Cached layout views
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily by their setters and cached here.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Set to null by onStop and playTrack, so the next setTrackTitle finds the view again.
     */
    private TextView trackTitleView;

    // The app name resource, used for the share text
    int appNameId = -1;

    // Pending system sound request, waiting on permission
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, this carries a system-sound request across the permission
     * dialog, the system settings screen and the permission prompt. Every decline, cancel or
     * completion resets both to -1.
     */
    private int pendingRingtoneTrack = -1;
    
    // The type of streaming player in effect
    private PlayerType playerType = PlayerType.STREAM;
	
	// Shared Toast instance
	private Toast toast = null;
	
	// Icon colors
	private int activeIconColor = 0xdfffffff;
	/**
	 * Starts equal to the active color; applyThemeColors replaces it with the toolbar theme's
	 * secondary text color when a toolbar theme exists.
	 */
	private int inactiveIconColor = 0xdfffffff;
	
	/**
	 * Last action bar color from onToolbarSwatchReady; it becomes the background of the music
	 * controls layout.
	 */
	private int toolbarColor;
	
	/**
	 * serviceBinding is set before each bindService call, so onStart does not bind a second time
	 * while a bind is still pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * These flags decide which context-menu entries populateContextMenu adds and whether
	 * onContextItemSelected acts on them. shareInActionBar keeps the share item in the action bar
	 * or removes it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

    // Visibility state of the blinking current time text
    private boolean blinkVisible = false;
	
	// Shared handler for triggering player UI updates on the UI thread.
	private final Handler uiHandler = new Handler();

    // Screen rotation at creation time
    private int displayRotation = -1;

    /**
     * Connecting the player service first refreshes the controls, then reconciles the activity's
     * playlist with the service's, then plays any pending auto-play track, then restores the mode
     * icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
	{
        @Override
	    public final void onServiceConnected(ComponentName className, IBinder binder)
	    {
	        // The service comes from the binder's reference. The steps below check audioService
	        // for null before using it.
	        audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

			// Runs before the playlists are reconciled, so the controls stay disabled unless the
			// service is already playing a matching list.
			refreshPlaybackUi();

            // If the service is Paused, show the flasher now.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

			// Sync up the service with the current playlist, if any.
			if (playlist != null && audioService != null)
			{
				// Reconciling the lists: a non-empty service list that matches is adopted, a
				// non-empty list that differs is left alone, and an empty or missing one is
				// replaced with this activity's list.
				Playlist servicePlayingPlaylist = audioService.getPlaylist();
                if (servicePlayingPlaylist != null && servicePlayingPlaylist.size() != 0)
                {
                    // When both lists match, the activity takes the service's object, so later
                    // index, shuffle and repeat changes reach both sides through one instance.
                    if (playlist.matches(servicePlayingPlaylist))
                    {
                        // Use the service's playlist object
                        playlist = servicePlayingPlaylist;

                        // Jump to the beginning
                        audioService.startIndex = 0;
                        // Tells the service not to start playing when the list is handed to it;
                        // playback starts only from an explicit play request.
                        audioService.setPlayOnLoad(false);

                        // Tell the adapter to use the new list object
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter may not exist yet if no playlist has reached refreshAdapter;
                        // in that case refreshAdapter later installs the shared object.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlayingPlaylist);
                    }
                }
                else
                {
                    // The current player is empty.  Immediately set it.
                    audioService.setPlaylist(playlist);

                    // Jump to the beginning
                    audioService.startIndex = 0;
                    // Same start index and no-autoplay settings as the matching branch above.
                    audioService.setPlayOnLoad(false);
                }

                // If we have an auto-play track, invoke it now.
                if (autoPlayTrack >= 0)
                {
                    // An explicit AutoPlayTrack index from the launch intent wins over
                    // autoPlayPending. Both are cleared so the track starts only once, even if
                    // refreshAdapter runs later.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play from track 0.
                    playTrack(0);
                    autoPlayPending = false;
                }
			}

			// Icons come from the saved preferences rather than from the service, so they match
			// what the menus show.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
	    }

        @Override
	    public final void onServiceDisconnected(ComponentName className)
	    {
			// Only the flag changes; audioService keeps its reference until onDestroy sets it to
			// null.
			serviceBound = false;
	    }
	};

    /**
     * Connecting the cache service points it at its data files and then starts a CacheSyncTask
     * that reconciles each playlist item's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set the cache file names
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71878_cache.dat");

            // The task reads activity.playlist and the services through this back-reference, so it
            // is set before execute and execute passes no playlist arguments.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio71878.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // loadingTask is cleared together with the binding state.
            loadingTask = null;
        }
    };

	// The blinker for the current time text
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
        // Each tick flips the current-time text between visible and invisible; stopBlinking makes
        // it visible again once the blinker stops.
        @Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Shared progress updater instance
	private Runnable progressUpdater = new Runnable()
	{
        // Copies the service position into the seek bar and the time label, then schedules itself
        // again after 1000 ms while the service plays. Once playback stops, the loop ends until
        // refreshPlaybackUi posts it again.
        @Override
		public final void run()
		{
			if (audioService == null)
				return;
				
			if (seekBar != null)
			{
				int currentPosition = audioService.getPosition();
				// A position of -1 means the service has none. The bar is then given -1, which
				// SeekBar clamps to its minimum, and the label shows "0:00".
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
					
				// Rescheduling uses the seek bar's message queue, so the loop runs on the UI
				// thread.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	//
	// Control Methods
	//

    /**
     * Builds and returns the posting string used when sharing.
     */
    private String buildTrackText(AudioItem item)
    {
        // Determine the new track text
        String itemText = "";
        // The text takes one of two forms. With a title it reads "title (artist, album, year)",
        // leaving out empty fields and omitting the parentheses when all three are empty; a stream
        // URL is appended after a space. Without a title it is just the URL. Example: title
        // "Song", artist empty, album "B", year "1999" gives "Song (B, 1999)".
        if (item != null)
        {
            String trackTitle = item.title;
            String trackUrl = item.url;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                // Show the title first, and more info in parentheses
                final String delim = ", ";
                itemText = trackTitle;

                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;
                // anyData means a non-empty artist; the artist opens the parenthesis and the album
                // and year follow it, each after ", ".
                boolean anyData = artistName != null && artistName.length() > 0;
                boolean anyAlbum = albumName != null && albumName.length() > 0;
                boolean anyYear = albumYear != null && albumYear.length() > 0;

                if (anyData || anyAlbum || anyYear)
                {
                    itemText += " (";
                    if (anyData)
                    {
                        // Show the artist and album, and maybe the album year
                        itemText += artistName;
                        if (anyAlbum)
                            itemText += delim + albumName;
                        if (anyYear)
                            itemText += delim + albumYear;
                    }
                    else
                    {
                        // Show the album and maybe the album year
                        if (anyAlbum)
                        {
                            itemText += albumName;
                            if (anyYear)
                                itemText += delim + albumYear;
                        }
                        else if (anyYear)
                        {
                            // Just show album year
                            itemText += albumYear;
                        }

                    }
                    itemText += ")";
                }

                // Append the track URL, if any
                if (item.isStream())
                    itemText += (itemText.length() > 0 ? " " : "") + item.url;
            }
            else if (trackUrl != null && trackUrl.length() > 0)
                itemText = item.url;
        }

        // The text is always wrapped in the listening_to format, even when it is empty, for
        // example when the item is null.
        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Checks whether we have permission to write external storage.  If so,
     * sets the system sound, otherwise requests the permission.
     */
    private void checkRingtonePermission(int requestCode, final int trackNumber)
    {
        // The request is recorded first, because the dialog handlers, onActivityResult and
        // onRequestPermissionsResult all read these fields later.
        pendingRingtoneType = requestCode;
        pendingRingtoneTrack = trackNumber;
        // Setting a system sound requires WRITE_EXTERNAL_STORAGE. Without it, the code either
        // explains why before asking or asks at once; with it, the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the confirm dialog appears first and
            // requests the permission only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Cancel and any other button both drop the pending request,
                                    // so a later grant has nothing to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User declined
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User accepted writing permission
                                        ActivityCompat.requestPermissions(
                                                Audio71878.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        // Cancel
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        return;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same request code, 1 to
            // 3.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm. They are the same
        // numbers as the context-menu group ids that start the flow.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been carried out, so nothing remains pending.
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

	/**
	 * Loads the current playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved JSON playlist. The result arrives as
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is passed through in
		// milliseconds; onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0
		// while track info is showing or pending.
		Intent intent = new Intent("com.elrebex.online13.Audio71878.PlaylistManager.action.LOAD", null, this, Audio71878_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71878_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Done with the async task: a state save no longer records a fetch in progress.
     */
    void clearTrackInfoViews()
    {
        // Also called by code outside this file once a fetch ends, so a later state save does not
        // write a "GettingTrackInfo" item.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
     */
    void showTrackInfoLayout()
    {
        removeDialog(2);
    }

    /**
     * Shows the track info dialog.
     *
     * @param item  The item for which we are showing track info.
     * @param meta  The stream metadata
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata meta)
    {
        // Done with the async task
        trackInfoTask = null;
        // The fetch is finished, so a later onSaveInstanceState no longer writes
        // "GettingTrackInfo" and the progress dialog's cancel has no task to abort.
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            // The Handler was created with the activity, so posting runs the dialog work on the UI
            // thread, whichever thread calls showTrackInfo.
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Remove the "Working" dialog, if it is active
                    removeDialog(3);

                    // The empty sentinel is compared by identity. Any other metadata object fills
                    // the Shoutcast section.
                    if (meta != null && meta != StreamMetadata.empty())
                    {
                        // Show Shoutcast metadata
                        String linefeed = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the stream title, using the platform line separator.
                        if (meta.getTitle().length() > 0)
                            trackInfoTitle = item.title + linefeed + linefeed + meta.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                                getString(meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + linefeed + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                                        + linefeed + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                        + linefeed + getString(R.string.metadata_max_listeners, meta.maxListeners)
                                        + linefeed + getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    else
                    {
                        // Just show the title, and no Shoutcast metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream and asset info paths leave artist, album and year empty here, which
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, because onPrepareDialog(2) returns
                    // without filling the views while it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    // isNewBadHtml is true when the URL is non-null and differs from lastBadHtml;
                    // that decides the analytics label.
                    boolean validHtml = isNewBadHtml(item.url);
                    Analytics.trackTrackerEvent(TRACK_TYPE, "Show Track Info", validHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive color; SHUFFLE only
     * switches the tint to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            // Shuffling the activity's list reorders it at once, and the adapter shows the new
            // order on its next redraw.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.containsAll(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The enum name is stored under "PLAYLIST_MODE" and read back with valueOf by
        // getSavedShuffleMode, so renaming an enum constant breaks saved preferences.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; the header button passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF and unknown modes use the plain repeat drawable in the inactive color; ONE_TRACK
        // uses the repeat-one drawable and ALL_TRACKS the plain one, both in the active color.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
            return;

        switch (repeatMode)
        {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio71878.this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The mode goes to the service, then to the activity's playlist, then to the icon, then to
        // the "REPEAT_MODE" preference, which getSavedRepeatMode reads back with valueOf.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClick,
								   final DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one click listener, which tells them apart by the which argument; a
		// back press or outside tap goes to onCancel instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

    private void updatePlayPauseButtons(boolean visible)
    {
        // The pause button shows only when the caller says playback is active and the service
        // holds this activity's playlist. Example: visible is true but the service plays another
        // list, so the play button stays shown.
        boolean enabled = visible && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (enabled)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (enabled)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewBadHtml(String validHtml)
    {
        // Returns true for any non-null URL other than the last one recorded in lastBadHtml,
        // including when lastBadHtml is null.
        return validHtml != null && !validHtml.equals(lastBadHtml);
    }

    /**
     * Reuses a single Toast, so quick repeated taps replace the message instead of queueing
     * several toasts.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
            return;

        // Set up the Toast instance the first time
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            // Update and show the toast
            toast.setText(message);
            toast.show();
        }
    }

	//
	// Helper Methods
	//

    private void requestWriteSettingsPermission(int requestCode, final int trackNumber)
    {
        // Remember what we are doing
        pendingRingtoneType = requestCode;
        // The request is recorded before the dialog. On OK the system write-settings screen opens
        // for this package with request code 50; onActivityResult then re-checks and continues
        // through checkRingtonePermission.
        pendingRingtoneTrack = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User declined
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // User accepted.  Open the Settings page.
                                int REQUEST_CODE_CHANGE_SETTINGS = 50;
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_CHANGE_SETTINGS);
                                return;
                            default:
                                // Cancel
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                return;
                        }

                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

	/**
	 * Sets the player timer timestamp and updates the appropriate TextView.
	 * @param currentTime The new timer text
	 */
	private void setCurrentTime(String currentTime)
	{
		// The view is cached after the first successful lookup; while it is missing the text is
		// dropped.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

    /**
	 * Sets the total player timer timestamp and updates the appropriate TextView.
	 * @param totalTime The new timer text
	 */
	private void setTotalTime(String totalTime)
	{
		// Same lazy lookup as setCurrentTime, for the total-time label.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

    /**
     * Sets the active and inactive icon colors and applies them to the player controls.
     * @param textColor the new body text color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int textColor)
    {
        // -1 means no explicit color. The toolbar theme's primary text color is then used if the
        // app sets one; otherwise activeIconColor keeps its previous value, starting with the
        // field's initializer.
        if (textColor == -1)
        {
            // Not given explicitly.  See if there is an override in the app theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                activeIconColor = textColor;
            }
        }
        else
            activeIconColor = textColor;

        // Use active color as inactive color, unless we have a toolbar theme
        inactiveIconColor = activeIconColor;
        // The inactive color is the toolbar theme's secondary text color, passing activeIconColor
        // as the other argument; with no toolbar theme both colors are equal.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // Get the inactive color from the secondary theme color
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeIconColor);
        }

        // Set the initial player icon colors
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeIconColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeIconColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        // Set the initial shuffle & repeat indicator colors
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        // Active icon color
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeIconColor);
    }

    /**
     * Asks the ringtone service to set a playlist item as a system sound.  Shows an
     * error toast if that is not possible.
     *
     * @param listIndex         The playlist track number for the ringtone.
     * @param type              The ringtone type
     */
    private void setRingtoneFromItem(int listIndex, int type)
    {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for ringtones only. Each failure shows its own long toast
        // and returns.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // hasIndex guards against out-of-range positions, which would otherwise reach
            // playlist.get.
            AudioItem item = playlist.hasIndex(listIndex) ? playlist.get(listIndex) : null;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the RingtoneManager type,
                // and does the work away from this activity.
                Intent setRingtone = new Intent(this, SetRingtoneService.class);
                setRingtone.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                setRingtone.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtone);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type)
    {
        int id;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers pass only those constants.
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
	 * Returns the analytics category name for associating event analytics
	 * (in the format "section_event").
	 */
	private static String getAnalyticsEventName()
	{
		// Example: "Audio" becomes "audio_event".
		return TRACK_TYPE.toLowerCase() + "_event";
	}
	
	/**
	 * Starts the given track index from the currently selected track list.
	 * @param playlistTrack The track in the playlist.
	 */
	private void playTrack(int playlistTrack)
	{
        // The list's current index is set first, so the adapter's indicator and the service see
        // the chosen track. If the adapter or the item is missing, nothing is sent to the service,
        // but the index has already moved.
        if (playlist != null)
            playlist.setCurrentIndex(playlistTrack);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistTrack) : null;
        if (item != null && audioService != null)
        {
            // The activity's list is handed over on each play, so the service plays what the
            // screen shows.
            audioService.setPlaylist(playlist);

            // Jump to the beginning by default
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            // The action comes from the service instance, and the track index travels as the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlistTrack);
            startService(intent);
            // Forces the next setTrackTitle to look up the title view again.
            trackTitleView = null;

            // If not bound yet, the same intent is used to bind, and playerConnection refreshes
            // the controls once the connection is made.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls are refreshed at once.
            refreshPlaybackUi();
        }
	}
	
	/**
	 * Sets the track title and updates the appropriate TextView.
	 * @param title	The new track title
	 */
	private void setTrackTitle(String title)
	{
        // statusText is stored even when the view is missing, so onSaveInstanceState can keep the
        // title.
        statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist()
	{
        // Hands the manager a playlist descriptor through its static current-playlist slot, along
        // with the resource array ids, then starts the service. The reply is a PLAYLIST_EXPANDED
        // or ERROR broadcast, and either one stops the refresh animation started here.
        Intent intent = new Intent("com.elrebex.online13.Audio71878.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71878_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same key is used when onCreate builds the playlist straight from resources.
		expander.key = "Audio71878/playlist_497626_529499_71878";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		// The class name is the playlist id; the download-and-play intent sends it as PLAYLIST_ID.
		expander.id = getClass().getName();
		Audio71878_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71878_track_files);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71878_track_titles);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71878_track_descriptions);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71878_track_types);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71878_playlist.json");
		// The manager is asked to save the expanded list, so a later load can read it from the
		// JSON file.
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
		startRefreshAnimation();
	}

	private void refreshAdapter()
	{
		if (recyclerView == null)
            return;

		// The adapter is created once; after that, only its playlist is swapped, so the
		// RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71878));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the last-viewed track, if any.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaylistPosition is restored; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // See if we have a queued auto-play track
        if (playlist != null && audioService != null)
        {
            // Auto-play waits until both the playlist and the service are present; otherwise the
            // flags stay for playerConnection to act on. It never interrupts playback: a track
            // starts only when the service is stopped, or paused on a different list.
            if (autoPlayTrack >= 0)
            {
                // See whether we are playing the same playlist
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Example: the service is paused on this same list, so nothing plays but
                // autoPlayTrack is still cleared, and the paused state stays as it was.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // No auto-play requested; returning early leaves autoPlayPending at its current
                // false value.
                if (!autoPlayPending)
                    return;

                // See whether we are playing the same playlist
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // Start from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Reached after either auto-play branch, so the request is handled once.
            autoPlayPending = false;
        }
    }

    /**
	 * Returns the shared player preferences, which hold the shuffle and repeat modes.
	 * @return	The saved player preferences.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		// A named preference file rather than getPreferences, so the file name does not depend on
		// this activity's class.
		return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			// By default, use the current playlist repeat mode, if any, the service repeat
            // mode if no playlist, or repeat off by default.
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
        SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            // By default, use the current playlist shuffle mode, if any, the service shuffle
            // mode if no playlist, or sequential by default.
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return mode;
	}

	/**
	 * Saves the first completely visible track as a user preference, along with the player state and
     * current track.  If no track is completely visible, saves track 0.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the layout manager returns NO_POSITION, and row 0 is
            // saved instead.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
			// getPreferences is private to this activity class, unlike the player preferences
			// file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
                        // The playback state name and current index are saved only when a playlist
                        // exists; the list row is saved either way.
                        editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if we are actually playing this playlist.
	 * @return True if we are playing this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// False whenever either side is missing; otherwise it depends on Playlist.matches, not on
		// object identity.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns true if the app is allowed to write system settings.  Before Marshmallow this is
	 * always true.
	 */
	private boolean canWriteSettings()
	{
        // Settings.System.canWrite exists from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// no phone, which hides the ringtone entry and blocks ringtone setting.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation()
	{
        // If the refresh item isn't there yet, remember to do this in onCreateOptionsMenu().
		progressRequested = refreshMenuItem == null;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void stopRefreshAnimation()
	{
		// Clearing progressRequested keeps onCreateOptionsMenu from restarting an animation that
		// has already finished.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressRequested = false;
	}

	/**
	 * Updates the UI based on whether we are playing a track from this playlist.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, because onStop sets it to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
            return;

        // When the service is missing or plays another list, every control is reset: bar disabled
        // at 0, play shown, both times "0:00", title "no track", blinking stopped.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the currently playing indicator in the track list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The rows redraw so no row keeps showing as current.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        // We are playing this playlist, so enable the seekbar and update all UI
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            // The bar's maximum is the service duration, so progress values are in the same units
            // as getPosition.
            seekBar.setMax(audioService.getDuration());

            // A title set by a now-playing broadcast is kept; the service title is used only when
            // there is no title or it reads "no track".
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getTrackTitle());

            int currentPosition = audioService.getPosition();
            String currentTime;
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int duration = audioService.getDuration();
            String totalTime;
            // -1 means the duration is not known yet, and the label shows "0:00".
            if (duration != -1)
                totalTime = TimeFormatter.format(duration);
            else
                totalTime = "0:00";
            setTotalTime(totalTime);

            // Starts the progressUpdater loop, which keeps running while the service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // A new listener is set on every refresh. Dragging updates the time label always, but
        // seeks the player only while this playlist is playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            /**
             * Allows seeking the stream using the seek bar.
             */
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar){}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar){}
        });

        // Update the playback icons of the play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Asks the playlist manager to save the playlist
	 */
	private void savePlaylist()
	{
		// The list goes to the manager through its static slot before the service is started, so
		// the save writes this object.
		Intent intent = new Intent("com.elrebex.online13.Audio71878.PlaylistManager.action.SAVE", null, this, Audio71878_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71878_playlist.json");
		Audio71878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (progressBlinker != null)
			progressBlinker.start();
	}

	private void stopBlinking()
	{
		// Forces the label visible, because the blinker may stop in its hidden phase.
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	private void resetSeekBar()
	{
		// Resets the bar and the label without touching the maximum.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// False without a bound cache service or with an empty file name; otherwise checks whether
		// the file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track
	 * and playback state when it is playing the same playlist.
	 *
	 * @param newPlaylist The new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded list to the service while keeping the service's place. If the
		// service's current list is a different list that matches the new one, its current item is
		// found in the new list, by index if that still points at it, then by item, then by URL.
		// The playback state is then copied and the list handed over. Example: the service plays
		// item X at index 4, and X is at index 2 in the new list, so index 2 becomes current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.checkState();
				if (!oldPlaylist.isSameList(playlist))
				{
					// Service playing an unrelated list: it keeps that list and nothing is handed
					// over.
					if (!oldPlaylist.matches(newPlaylist))
						return;

					// Find the service's current track in the new playlist
					int currentTrack = oldPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.isSameTrack(oldPlaylist.get(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
							currentTrack = -1;
					}
					// When the lookups return -1, hasIndex fails and the new list keeps its own
					// current index.
					if (newPlaylist.hasIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// Copies the service state, such as Playing or Paused, so the new list reports the
				// same state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The service always receives the new list here and starts from index 0.
			audioService.startIndex = 0;
		}
	}

	//
	// Playlist Adapter Callbacks
	//

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		// One "Play" analytics event per tap.
		Analytics.sendEvent(TRACK_TYPE, "Play", "Audio71878");
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position)
	{
		// Item ids carry the track position and group ids carry the action: 6 track info, 1
		// ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the same
		// way.
		if (playlist != null && playlist.hasIndex(position))
		{
			AudioItem item = playlist.get(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; a null item still gets a generic
				// header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry is also hidden on devices without telephony, matching the check
			// in setRingtoneFromItem.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	//
	// Main Activity Instances
	//

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return TRACK_TYPE;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
    {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int REQUEST_CODE_CHANGE_SETTINGS = 50;
        // The settings screen was opened by requestWriteSettingsPermission. If write access is now
        // granted, the saved request continues into the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continue with the pending request
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1)
                    checkRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        // The base class also receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
	{
        super.onBackPressed();
    }
	
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

        // Handle media player button taps
		switch (v.getId())
		{
            // Play hands the activity's list to the service and plays its current index, or 0
            // without a list. It does nothing while the service is not connected, because it
            // neither binds nor queues the request.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playTrack.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrack.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                    startService(playTrack);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent(TRACK_TYPE, "Play", "Audio71878");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // While another list or none is playing, previous and next only move this list's
            // current index and redraw the rows; nothing starts playing.
            case R.id.prev:
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes using the saved mode, then persists it and
                // shows a toast.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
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
                }
                break;
		}
	}

	/**
	 * The context menu item id is the track position and the group id is the action. They are set
	 * in populateContextMenu for groups 1 to 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 is not a track position, so such items go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info: the item is stored as pending and dialog 3 is shown; onPrepareDialog(3)
		// starts the matching fetch.
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				// playlist.get is called without a hasIndex check; the position came from
				// populateContextMenu, which checked it.
				AudioItem selected = playlist.get(itemId);
				if (selected != null)
				{
					selected.trackType.isLiveStream();
					pendingTrackItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 check write-settings access first, then storage permission. Each returns
		// true only while its feature flag is on; otherwise control reaches the final return true.
		switch (groupId)
		{
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						checkRingtonePermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						checkRingtonePermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						checkRingtonePermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;

			case 4:
				// Share builds a plain-text ACTION_SEND with buildTrackText, falling back to the
				// app-name text when that is empty.
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.get(itemId);
						if (selected != null)
						{
							String itemText = buildTrackText(selected);
							if (itemText.length() == 0)
								itemText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			default:
				switch (groupId)
				{
					// Download-then-play wraps a play intent for AudioService, carrying the index,
					// playlist id, manager prefix, title, and a PendingIntent that reloads the
					// playlist file, into a PendingIntent. The cache service fires it when the
					// download completes. Fresh IdGenerator request codes keep Android from
					// reusing an earlier PendingIntent with an equal intent.
					case 11:
						// Download, then play
						if (playlist != null)
						{
							AudioItem selected = playlist.get(itemId);
							if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
							{
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = selected.title;
								Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
								playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71878_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
								Intent loadIntent = Audio71878_PlaylistManager.createLoadIntent(this, "Audio71878_playlist.json");
								playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (service != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(selected.url, false, true, service);
										// break, rather than return, leads to the "Play" analytics
										// event after the inner switch.
										break;
									}
									// Without a bound cache service the same request goes out as a
									// DOWNLOAD intent carrying the autoplay PendingIntent.
									Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selected.url);
									downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", service);
									startService(downloadIntent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;

					case 12:
						// Download
						if (playlist != null)
						{
							AudioItem selected = playlist.get(itemId);
							// Only cacheable, non-live items can be downloaded; other items are
							// ignored and the menu event still counts as handled.
							if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(selected.url);
									return true;
								}
								Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selected.url);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						return true;

					case 13:
						// Cancel download
						if (playlist != null && audioCacheService != null)
						{
							AudioItem selected = playlist.get(itemId);
							if (selected != null)
							{
								audioCacheService.cancelDownload(selected.url);
								return true;
							}
						}
						return true;

					// Both groups play the track and fall through to the analytics event.
					case 14:
					case 15:
						playTrack(itemId);
						break;

					case 16:
						// Pause
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
						{
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						return true;

					case 17:
						// Stop
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
						{
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						return true;

					case 18:
						// Rewind to the beginning
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							// Rewinding the playing item seeks the player to 0 and resets the
							// cached progress. For any other item only the cached progress is
							// reset. The rows redraw only if something changed.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
							{
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
								changed = true;
							}
							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;

					case 19:
						// Delete the cached file
						if (playlist != null)
						{
							AudioItem selected = playlist.get(itemId);
							if (selected != null)
							{
								// With a bound service the file is deleted directly; otherwise a
								// DELETE intent is sent.
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(selected.url);
									return true;
								}
								Intent deleteIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selected.url);
								startService(deleteIntent);
								return true;
							}
						}
						return true;

					default:
						return super.onContextItemSelected(item);
				}
				// Reached only through break: from group 11 after a download was started, and from
				// groups 14 and 15.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent(TRACK_TYPE, "Play", "Audio71878");
				return true;
		}
		// Groups 1 to 4 end here whenever they did not return earlier, so the event always counts
		// as handled.
		return true;
	}

	//
	// Activity Lifecycle Callbacks
	//
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Must come before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71878_activity_title);

        // Attach the music controls header and set the click listeners
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }
        // The buttons are cached in their fields, so updatePlayPauseButtons does not have to look
        // them up again.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

        // Find and cache the RecyclerView and its layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows have a fixed size; the layout manager is kept in a field for the scroll save and
        // restore.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNames.getAppNameId(this);

        // True if track info is shown or being fetched
        boolean trackInfoPending;

        // Check data persisted via onSaveInstanceState()
        if (savedInstanceState != null)
        {
            // Restore track info data, if we showed it when the user rotated the screen
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time also counts as pending info, although the
            // dialog was not open.
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle, rather than a plain assignment, also puts the text into the header
            // view.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        // Handle intent.  AutoPlayTrack is the track index to play automatically, or -1.
        Intent intent = getIntent();
        if (intent != null)
        {
            // The launch intent may name a track to play at once; -1 means none. playerConnection
            // or refreshAdapter plays it once both the list and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist into the list
        if (!Audio71878_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio71878_track_types,
                    R.array.Audio71878_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms, which is 24 hours, is the normal maximum age; 0 is passed while
                // track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the resources, without consulting the manager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Not expandable: the playlist is built straight from the resource arrays and
                // shown at once, with no manager round trip and no refresh item.
                expander.key = "Audio71878/playlist_497626_529499_71878";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio71878_track_files,
                        R.array.Audio71878_track_titles,
                        R.array.Audio71878_track_descriptions,
                        R.array.Audio71878_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation these flags were already restored from the bundle; on a first start
            // they are computed here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio71878_track_types,
                        R.array.Audio71878_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion still in progress.
            if (Audio71878_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

		// Use the volume controls to set the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Loads the ad into the content ad layout; onDelayedAdLoad loads it again later.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Get the current rotation of the screen.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Stored for later use; display may be null.
		if (display != null)
			displayRotation = display.getRotation();

        // Sets initial colors from the theme; onToolbarSwatchReady reapplies them with the real
        // colors.
        applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			case 3:
				// The "Working" dialog shown while the track info is fetched
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// User cancelled.  Abort the async task and dismiss.
						if (trackInfoTask != null)
						{
							// cancel(true) may interrupt the task's thread; clearing
							// pendingTrackItem keeps a state save from restarting the fetch.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                            pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with an icon, or removed entirely.
		if (shareInActionBar)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only for manager-backed playlists. A deferred animation request
		// is honoured now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    
        // The base class overload also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Reloads the ad into the same layout as onCreate.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the running fetch so it does not deliver to a destroyed activity; the service
		// reference is dropped as well.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Scrolls the service's current row to the top, with offset 0; without a current
				// track in this list, a toast is shown instead.
				if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				{
					// Save the current track position, then refresh
					savePlaylistPosition();
					expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent(TRACK_TYPE, "Refresh", "Audio71878");
                    Analytics.trackTrackerEvent(TRACK_TYPE, "Refresh", null);
				}
				handled = true;
				break;

			// The repeat items are handled only when a playlist exists; otherwise the base class
			// gets the event.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

            case R.id.share:
				{
					// Whenever possible, post the track metadata
					String itemText = "";

					// Share prefers the service's now-playing title, unless it reads "no track",
					// followed by the stream URL. Otherwise it uses this list's current item
					// through buildTrackText, and finally the app name.
					if (audioService != null && audioService.hasTrack())
					{
						// Use the now playing text
						String title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							itemText = getString(R.string.listening_to, title);

						// Add the track URL
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null && currentTrack.isStream())
						{
							if (itemText.length() > 0)
								itemText += " ";
							itemText += currentTrack.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						itemText = buildTrackText(playlist.getCurrent());

			    	// Fall back to the app name
			    	if (itemText.length() == 0)
						itemText = getString(R.string.listening_to, AppNames.getName(this, appNameId));

                    // Set up the Share intent
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, itemText);
					startActivity(intent);
				}

                handled = true;
				break;

			// The shuffle items leave handled false, so the base class also receives them and its
			// result is returned.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                break;
        }
        
        return handled ? true : super.onOptionsItemSelected(item);	
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();

        // Save the current track position
		savePlaylistPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the trackInfo strings: each section's heading, divider and text
		// are shown only when its text is non-empty. Dialog 3 starts the fetch that will fill
		// those strings.
		switch (id)
		{
			case 2:
				// Skips filling while the dialog is being closed or before the view exists.
				if (!showingTrackInfo || trackInfoView == null)
					return;

				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				
				// The album, year, Shoutcast and description sections follow the same show-or-hide
				// pattern as the artist section.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionLine != null)
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionText != null)
					{
						trackInfoDescriptionText.setText(trackInfoDescription);
						trackInfoDescriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted, so it runs after layout, when the ScrollView
							// knows its content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					if (trackInfoDescriptionLine != null)
						trackInfoDescriptionLine.setVisibility(View.GONE);
					if (trackInfoDescriptionText != null)
						trackInfoDescriptionText.setVisibility(View.GONE);
				}
                break;

            case 3:
                // Dispatches on the item kind. Live streams get a metadata fetch, or the title
                // alone when the URL equals lastBadHtml. Local items read the asset's file
                // descriptor. Everything else reads the remote URL. Each task reports to a
                // listener object bound to this activity.
                final AudioItem selectedItem = pendingTrackItem;
                if (selectedItem != null)
                {
                    if (selectedItem.trackType.isLiveStream())
                    {
                        if (isNewBadHtml(selectedItem.url))
                        {
                            // Get and show the stream metadata
                            pendingTrackItem = selectedItem;
                            MetadataTask task = new MetadataTask(new Audio71878_StreamInfoListener(this, selectedItem));
                            trackInfoTask = task;
                            // The task is stored before it runs, so cancel and onDestroy can stop
                            // it.
                            task.execute(selectedItem.url);
                            return;
                        }

                        // Just show the title
                        showTrackInfo(selectedItem, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = selectedItem;
                    TrackInfoCallback listener = new Audio71878_TrackInfoListener(this, selectedItem);

                    // Asset items are read through a file descriptor from the app's assets, under
                    // the playlist's folder once the playlist is there.
                    if (selectedItem.isLocal())
                    {
                        // Read the asset file itself
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String assetPath = selectedItem.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "music" and url "a.mp3" open
                            // "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;

                            task.execute(getAssets().openFd(assetPath));
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback is posted to the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio71878_TrackInfoFallback(this, selectedItem));
                            }
                            return;
                        }
                    }

                    // Read the remote file
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(selectedItem.url);
                    return;
                }

                // Notify the user.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio71878_TrackInfoFailure(this));
                }
                Analytics.trackTrackerEvent(TRACK_TYPE, "Show Track Info", "Error (AudioItem null)");
                break;
        }	
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle and repeat menu items
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Checks the submenu entry for the saved shuffle mode; the submenu's group
				// behaviour is left to the menu resource.
				MenuItem modeMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatItemId;
				
				switch (repeatMode)
				{
					// Unknown modes check the "off" entry.
					default:
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem modeMenuItem = subMenu.findItem(repeatItemId);
				if (modeMenuItem != null)
					modeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);	
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match checkRingtonePermission. Only the first grant result is
        // checked, and the pending request is cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
                // WRITE_EXTERNAL_STORAGE permission for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // WRITE_EXTERNAL_STORAGE permission for notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // WRITE_EXTERNAL_STORAGE permission for alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload or re-expand the playlist, depending on the playlist manager state
		if (playlistExpandable)
		{
            AdManager.reset();

			PlaylistStatus status = Audio71878_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}
		
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Remember that we are retaining an instance
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is in progress, which makes onCreate treat the info
		// as pending.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise it
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null)
			{
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a deferred refresh animation and the menu setup across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Preserve the "now playing" text on the music controls
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        // Reads the streaming player type from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START action and player type 0. serviceBinding blocks a second
        // bind until onStop clears it.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Bind to the music service
            Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The cache service is bound whenever it is not bound; its connection starts the cache
            // sync.
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when missing, so each is registered once
        // between onStart and onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrebex.online13.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Listens for the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this activity's playlist.
            IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshed at once, so the controls match the service state before any broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, unless the playlist manager is busy with it
        if (playlistExpandable && !Audio71878_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // The sync pass is cancelled before the cache service is unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when bound, and both player flags are cleared, so the next
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver  = null;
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

        // Cached views are dropped, so lookups after restart find the current ones.
        trackTitleView = null;
        seekBar = null;
        // Stops the refresh animation and clears any deferred request.
        stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int bodyTextColor)
	{
		// -1 means no action bar color; the controls background then keeps its current color.
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;

			// Apply the toolbar color to the music controls layout's background
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// Body text color -1 makes applyThemeColors fall back to the toolbar theme.
		applyThemeColors(bodyTextColor);
	}

    @Override
    protected void onUserLeaveHint()
    {
        // Avoid all default handling
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that holds the controls stub, the recycler and the ad layout.
        setContentView(R.layout.audio_main);
    }

    // Receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receiver for broadcast messages sent from the playlist manager.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A loaded playlist replaces the current one. It takes the saved shuffle and repeat
            // modes, syncs the service's place, refills the adapter and icons, is saved again, and
            // refreshes the controls.
            if ("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True if the service has no playlist or is playing this one
                boolean playingThisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Update instance state with values from the preferences.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // playingThisPlaylist above was computed against the list being replaced.
                Playlist loadedPlaylist = Audio71878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle modes from user preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service's current track and player state
                    syncServicePlaylist(playlist);

                    // Update the playlist data used by our adapter
                    refreshAdapter();

                    updateModeIcons();

                    // Saving back writes the modes just applied.
                    savePlaylist();

                    // When the service had no list or played the old one, it now receives the
                    // loaded object.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Now that we have a playlist, show the paused blinker if needed
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if ("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, so expand the playlist instead.
                expandPlaylist();
                return;
            }
            // Expansion follows the load steps without saving, because the expansion request
            // itself asked the manager to save, and then it stops the animation.
            if ("com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // True if the service has no playlist or is playing this one
                boolean playingThisPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Update instance state with values from the preferences.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio71878_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Set the repeat and shuffle modes from user preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the service's current track and player state
                    syncServicePlaylist(playlist);

                    // Update the playlist data used by our adapter
                    refreshAdapter();

                    updateModeIcons();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the animation even when no expanded list was returned.
                stopRefreshAnimation();
                return;
            }
            if (!"com.elrebex.online13.Audio71878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elrebex.online13.Audio71878.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error's status name is read; ERROR_EXPANDING stops the refresh animation,
                // and the save and load errors change nothing.
                String statusName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    /**
	 * Receiver for broadcast messages sent from the audio service.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Broadcasts are ignored while the service is not playing this list, so another list's
            // state never changes this screen.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // bar and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the seekbar and the current time immediately.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar, shows play, stops blinking, and blanks the title
                    // unless it reads "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the current text from the title box
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing refreshes everything, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the currently playing indicator in the track list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows redraw after any state change so the playing indicator follows.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A seek broadcast sets the bar and label at once; 0 when the extra is
                    // missing.
                    int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playingText = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While stopped, a real text is blanked unless
                // the title already reads "no track".
                if (playingText == null || playingText.length() == 0)
                    playingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the title if we're stopped, unless it shows "No track"
                    playingText = "";
                }
                setTrackTitle(playingText);
                return;
            }

            // Only error broadcasts change the title here; their message replaces it when present.
            if (!"com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elrebex.online13.broadcast.ERROR".equals(action))
            {
                // Show the error as the status text
                String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
			}
		}
	}
	
	//
	// Inner Classes
	//
	
    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state.
     */
    final class CacheSyncTask
            extends AsyncTask<Playlist, String, Boolean>
    {
    	/**
    	 * Set by cacheConnection before execute; the task reads every service and list through it.
    	 */
    	Audio71878 activity;

        @Override
        protected final Boolean doInBackground(Playlist... value)
        {
            // The result is true when any cache record changed, so onPostExecute redraws.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per pass; every file check uses these values.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isCachingAllowed();

                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list plays, the empty item stands in for the current item, so
                    // no row counts as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int songCount = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; i < songCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;

                        String uri = item.url;
                        boolean currentAudioItem = item.isSameTrack(currentItem);

                        // Items not in the cache skip the file checks but can still get a play
                        // status below.
                        if (activity.audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached flag survives only while the storage can be read and the
                            // cached file still exists on disk.
                            if (cacheItem.downloaded)
                            {
                                // If the file isn't there, or the storage can't be read, clear the cached state
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    // A downloaded item whose file is gone, or whose storage
                                    // cannot be read, loses its downloaded flag.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Mark a finished download as cached if the file is there, otherwise clear it
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                // A finished download becomes downloaded when its file exists, and
                                // returns to NONE otherwise.
                                changed = true;
                            }

                            // cacheState was read from the record before the updates above; the
                            // branches below decide on that earlier state.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when caching is allowed and the
                            // item is cacheable and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Start the auto-download for this item.
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.url);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !currentAudioItem))
                            {
                                // This item is no longer playing
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                // A PLAYING or STREAMING record for an item that is no longer
                                // current becomes STOPPED.
                                changed = true;
                            }
                        }

                        // The current item gets STREAMING or PLAYING while it plays, and PAUSED
                        // while paused; other service states leave it unchanged.
                        if (playingThisPlaylist && currentAudioItem)
                        {
                            // Update the play/pause status of the current item.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run; play states are left
                    // untouched.
                    int songCount = activity.playlist.size();
                    for (int i = 0; i < songCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;

                        String uri = item.url;
                        if (activity.audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // If the file isn't there, or the storage can't be read, clear the cached state
                                if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Returns true when any record changed during the pass.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redraws only when the pass finished uncancelled, changed something, and the list
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
