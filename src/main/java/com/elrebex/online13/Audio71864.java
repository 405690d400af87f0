/*
 * Lists the tracks of one playlist, drives a separate audio playback service through intents, and
 * mirrors that service's state in a seek bar, time labels, a title line and play/pause buttons.
 * onStart binds the playback service and an audio cache service and registers three local
 * broadcast receivers. onStop saves an expandable playlist, cancels the cache sync task, unbinds
 * both services and unregisters the receivers, so most methods check audioService and cacheService
 * for null before use. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that answers through
 * broadcasts handled by PlaylistManagerReceiver. Context menu and option menu actions start track
 * info lookups shown in managed dialogs, ringtone assignment after permission checks, sharing and
 * cache downloads, while shuffle and repeat modes are stored in shared preferences and copied onto
 * both this playlist and the service's.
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * context menu listener for the PlaylistAdapter built in refreshList.
 */
public class Audio71864
	extends AndromoActivity
	implements	View.OnClickListener,
				PlaylistAdapter.OnTrackClickListener,
				PlaylistAdapter.OnTrackMenuListener
{
	// Dialog ids
	private static final int kShowingTrackInfo = 2;
	/**
	 * Both ids go to showDialog and removeDialog. Preparing the busy dialog is what starts a
	 * lookup, and the info dialog's content is filled in onPrepareDialog from the trackInfo
	 * fields.
	 */
	private static final int kGettingTrackInfo = 3;

	// Context menu groups
	private static final int kMediaContextMenuRingtone = 1;
	/**
	 * populateContextMenu uses these values as menu group ids, and onContextItemSelected switches
	 * on the group while the item id carries the playlist index. Groups 11 to 19 are handled there
	 * as plain literals.
	 */
	private static final int kMediaContextMenuNotification = 2;
	private static final int kMediaContextMenuAlarm = 3;
	private static final int kMediaContextMenuShare = 4;
	private static final int kContextMenuInfo = 6;

	// Permission request codes
	private static final int kWriteExternalStorageForRingtone = 1;
	/**
	 * These codes go through ActivityCompat.requestPermissions and come back in
	 * onRequestPermissionsResult. kWriteSystemSettings (50) instead comes back through
	 * onActivityResult after the system settings screen, so its value has to stay apart from the
	 * three above.
	 */
	private static final int kWriteExternalStorageForNotification = 2;
	private static final int kWriteExternalStorageForAlarm = 3;
	/**
	 * The request code for the write settings screen is also the value pendingRequestCode is
	 * checked against.
	 */
	private static final int kWriteSystemSettings = 50;

	/**
	 * The file name and key identify this screen's playlist to the playlist manager for loading,
	 * expanding and saving.
	 */
	private static final String kPlaylistFile = "Audio71864_playlist.json";
	private static final String kPlaylistKey = "Audio71864/playlist_497626_529499_71864";

	/**
	 * Keys inside the getAppPreferences file. The stored values are enum names, written with
	 * name() and read back with valueOf.
	 */
	private static final String kShuffleState = "PLAYLIST_MODE";
	private static final String kRepeatMode = "REPEAT_MODE";

	/**
	 * When the cache service connects, the first file is selected and the second is merged into it
	 * and deleted.
	 */
	private static final String kCacheFile = "audio_cache.dat";
	private static final String kCacheFile2 = "Audio71864_cache.dat";

	/**
	 * kListPosition, kPlayerState and kCurrentTrack live in the activity's own getPreferences
	 * file, written by savePlaybackState. kStatusText is a saved instance state key.
	 */
	private static final String kListPosition = "listIndex";
	private static final String kPlayerState = "playerState";
	private static final String kCurrentTrack = "currentTrack";
	private static final String kStatusText = "StatusText";

	/**
	 * The name of the shared preferences file that holds the shuffle and repeat modes.
	 */
	private static final String kAudioActivityPrefs = "com.elrebex.online13.AudioActivity";

	/**
	 * Extras read by the audio service: the index of the track to play, and a player type that
	 * this screen always sends as 0.
	 */
	private static final String kAudioServiceTrackIndexKey = "com.elrebex.online13.extra.TRACK_INDEX";
	private static final String kAudioServicePlayerTypeKey = "com.elrebex.online13.extra.PLAYER_TYPE";

	/**
	 * Extras for intents to the playlist manager. The resource array ids let the manager build the
	 * playlist from resources when expanding.
	 */
	private static final String kPlaylistManagerFilesResId = "com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID";
	private static final String kPlaylistManagerTitlesResId = "com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID";
	private static final String kPlaylistManagerDescriptionsResId = "com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String kPlaylistManagerTrackTypesResId = "com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String kPlaylistFilenameKey = "com.elrebex.online13.PlaylistManager.extra.FILENAME";
	private static final String kSaveAfterExpanding = "com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The five broadcasts the playlist manager sends back. onStart registers all of them for
	 * PlaylistManagerReceiver, and kPlaylistManagerStatus carries the status name on an error.
	 */
	private static final String kPlaylistManagerLoaded = "com.elrebex.online13.Audio71864.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String kPlaylistManagerNotLoaded = "com.elrebex.online13.Audio71864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String kPlaylistManagerSaved = "com.elrebex.online13.Audio71864.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String kPlaylistManagerExpanded = "com.elrebex.online13.Audio71864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String kPlaylistManagerError = "com.elrebex.online13.Audio71864.PlaylistManager.broadcast.ERROR";
	private static final String kPlaylistManagerStatus = "com.elrebex.online13.PlaylistManager.extra.STATUS";

	/**
	 * Bundle keys for the state of the track info dialogs and the URL last held in lastBadHtml.
	 */
	private static final String kShowingTrackInfoKey = "ShowingTrackInfo";
	private static final String kGettingTrackInfoKey = "GettingTrackInfo";
	private static final String kLastBadHtml = "LastBad7Html";

	/**
	 * Launch intent extras: kAutoPlayTrack is read into autoPlayTrack in onCreate.
	 */
	private static final String kAutoPlayTrack = "AutoPlayTrack";
	private static final String kAutoPlayNotification = "fromNotification";

	/**
	 * Bundle keys for the contents of the track info dialog, so it can be shown again unchanged
	 * after the activity is recreated.
	 */
	private static final String kTrackInfoTitle = "TrackInfoTitle";
	private static final String kTrackInfoArtist = "TrackInfoArtist";
	private static final String kTrackInfoAlbum = "TrackInfoAlbum";
	private static final String kTrackInfoYear = "TrackInfoYear";
	private static final String kTrackInfoShoutcast = "TrackInfoShoutcast";
	private static final String kTrackInfoDescription = "TrackInfoDescription";
	private static final String kTrackInfoScrollY = "TrackInfoScrollY";

	/**
	 * Bundle keys for the refresh indicator and playlist flags that onCreateOptionsMenu and
	 * onRestart depend on.
	 */
	private static final String kStartProgressWhenReady = "StartProgressWhenActionReady";
	private static final String kNeedRefresh = "NeedRefreshAction";
	private static final String kPlaylistIsExpandable = "PlaylistIsExpandable";

	/**
	 * Resource ids sent to the playlist manager by expandPlaylist. onCreate passes the same arrays
	 * by their R names.
	 */
	private static final int kPlaylistResourceArrayId = R.array.Audio71864_track_files;
	private static final int kPlaylistTitlesResourceArrayId = R.array.Audio71864_track_titles;
	private static final int kPlaylistDescriptionsResourceArrayId = R.array.Audio71864_track_descriptions;
	private static final int kPlaylistTrackTypesResourceArrayId = R.array.Audio71864_track_types;

	// Private static
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one helper when checking whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper navigationChecker = new AndromoActivity.ActivityHelper();

	// Private
	private int toolbarColor;
	/**
	 * The text last given to setTrackTitle, kept even if no title view exists yet.
	 * refreshPlaybackUi and the receivers compare it with the no_track string before replacing it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound is set in cacheConnection and cleared in onStop. cacheService keeps its reference
	 * until replaced.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * The sync task started on each cache connection, cancelled and cleared in onStop.
	 */
	private Audio71864.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog and its scroll offset. fillTrackInfo sets them,
	 * onPrepareDialog displays them, and they go through the saved instance state so a recreated
	 * activity shows the same dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being looked up. It is saved as a parcelable, so a
	 * lookup under way is started again after recreation. pendingTask is the running lookup,
	 * cancelled when the busy dialog is cancelled and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void clearTrackInfo()
	{
		pendingTask = null;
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
	void dismissTrackInfoPopup()
	{
		removeDialog(kShowingTrackInfo);
	}
	/**
	 * isDifferentFromLastBad compares an item's URL with this value. While they are equal, a live
	 * stream's metadata is not fetched and empty metadata is shown instead. volatile makes a write
	 * from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager rather than straight from
	 * resources. It decides whether onStop saves and onRestart reloads or expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the service and the playlist are ready.
	 * onServiceConnected and refreshList clear it after that check.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu item whose action view is expanded while a refresh runs. It is null before
	 * the menu exists, or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh started before the menu existed, so onCreateOptionsMenu can start the
	 * indicator once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache cacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet looked up. onCreate fills it, and it names the app in the default share
	 * message.
	 */
	int appNameId = -1;
	/**
	 * Both -1 means no request is pending. pendingRequestType holds the track index that the
	 * ringtone request applies to, carried across the permission dialogs and the settings screen.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding stops onStart from starting a second bind while one is in flight. onStop
	 * clears both flags, but only when the service was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Player options
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide which context menu entries populateContextMenu adds, and
	 * onContextItemSelected checks them again before acting. shareIconEnabled decides whether the
	 * share item shows as an action.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * The blinker's runnable flips this flag to alternate the current time label between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;

	// Handler to execute periodic code
	private final Handler handler = new Handler();
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * The track index from the launch intent, or -1 for none. Whichever of onServiceConnected or
	 * refreshList finds both the service and the playlist ready uses it and resets it.
	 */
	private int autoPlayTrack = -1;

	// Service and cache connections
	private ServiceConnection playbackConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The binder's serviceRef yields the service instance. The null checks below allow
				// for it being absent.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;

				// Update the display
				refreshPlaybackUi();
				// A paused track of this playlist keeps the time label steady instead of blinking.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					stopBlinking();

				// Check the playlist
				if (playlist != null && audioService != null)
				{
					// Get the service's current playlist
					Playlist curr_playlist = audioService.getPlaylist();
					// If the service already holds a non-empty playlist that matches this one,
					// this screen adopts the service's instance so both share one current index
					// and state. If the service's list is empty, it gets this screen's list. A
					// different non-empty playlist in the service is left untouched.
					if (curr_playlist != null && curr_playlist.size() != 0)
					{
						// Make sure current playlist is the same as the service's
						if (playlist.matches(curr_playlist))
						{
							// From here on playlist and the service's list are the same object,
							// which setPlaylistMode relies on to avoid shuffling twice.
							playlist = curr_playlist;
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(curr_playlist);
						}
					}
					else
					{
						// Use this activity's playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
					}

					// Check for a scheduled auto-play event
					if (autoPlayTrack >= 0)
					{
						// An explicit track from the launch intent takes priority over a pending
						// play of track 0. Both are cleared so a later reconnection does not start
						// playback again.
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

				// Update UI
				updateModeIcons();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared. audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The cache service is told which file to use before the second file is merged
				// into it and deleted. Only then does the sync task walk the combined cache.
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheBound = true;
				cacheService.selectFile(kCacheFile);
				cacheService.mergeAndDelete(kCacheFile2);
				// owner must be set before execute, because doInBackground reads every field
				// through it. A new task is created on each connection, and onStop cancels the
				// current one.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio71864.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheRequest = null;
			}
		};

	// Toggles the visibility of the current time
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run shows the label if blinkVisible is set and hides it otherwise, then flips
			// the flag, so successive runs alternate.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipping after the update means the first run after startBlinking hides the
				// label when the flag starts out false.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// One tick of the progress loop. It does nothing once onStop has nulled seekBar, and
			// it stops itself when playback ends.
			if (audioService != null && seekBar != null)
			{
				// getPosition returns -1 when there is no position. The label then reads 0:00, and
				// the progress bar limits the -1 to its minimum.
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					// The loop only posts itself again while the service is playing.
					// refreshPlaybackUi posts it again when playback resumes.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Update again
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the "listening to" share text for one item. The result always goes through the
	 * listening_to format, even when the item gives no text.
	 */
	private String describeItem(final AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean has_artist = (artist != null && artist.length() > 0);
				boolean has_album = (album != null && album.length() > 0);
				boolean has_year = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// With only an album "B" it gives "Song (B)".
				if (has_artist || has_album || has_year)
				{
					// The parentheses are added only when at least one of artist, album or year is
					// non-empty. A bare title stays as it is.
					title = title + " (";
					if (has_artist)
					{
						title += artist;
						if (has_album)
							title += ", " + album;
						if (has_year)
							title += ", " + year;
					}
					else if (has_album)
					{
						title += album;
						if (has_year)
							title += ", " + year;
					}
					else
						// Just add the year
						title += year;
					// A stream item then gets a space and its URL appended, so "Song (A)" becomes
					// "Song (A) " followed by the URL. Other items share just the title.
					title += ")";
				}

				// Shareable items also carry their URI
				if (item.isStream())
					message = ((title.length() > 0) ? title + " " : title) + item.url;
				else
					message = title;
			}
			else
			{
				// Add the URI instead
				String uri = item.url;
				// With no title, the message is the URL alone. With neither, the message stays
				// empty.
				if (uri != null && uri.length() > 0)
					message = item.url;
			}
		}
		// The message is passed as the format argument of the listening_to string resource.
		return getString(R.string.listening_to, message);
	}

	/**
	 * Sets a ringtone, notification or alarm sound for a track once storage write access is
	 * granted. It either acts at once or leaves the request pending for a dialog or the permission
	 * callback.
	 */
	private void requestWritePermission(final int request_code,
										final int track_index)
	{
		// Store the request in case of onRequest callback
		pendingRequestCode = request_code;
		// The request is stored before any dialog, because the answer arrives later in a listener
		// or in onRequestPermissionsResult, which read these fields.
		pendingRequestType = track_index;

		// Setting ringtones requires WRITE_EXTERNAL_STORAGE permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises a rationale, an explanation dialog is shown first. Its
			// positive button sends the real request using the stored pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation before requesting the permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code comes from pendingRequestCode, so it matches
								// the case in onRequestPermissionsResult that completes the
								// request.
								ActivityCompat.requestPermissions(Audio71864.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;

							// The negative button reaches this listener as well, because
							// showPermissionDialog passes it for both buttons. It drops the
							// pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear pending request
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request_code);
			return;
		}

		// Permission already granted: the request code is mapped to a RingtoneManager type and the
		// ringtone set at once. Unknown codes do nothing, and the pending request is cleared in
		// either case.
		switch (request_code)
		{
			case kWriteExternalStorageForRingtone:
				setRingtone(track_index, RingtoneManager.TYPE_RINGTONE);
				break;
			case kWriteExternalStorageForNotification:
				setRingtone(track_index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case kWriteExternalStorageForAlarm:
				setRingtone(track_index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear pending request
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long max_age_millis)
	{
		Intent task_intent = new Intent("com.elrebex.online13.Audio71864.PlaylistManager.action.LOAD", null, this, Audio71864_PlaylistManager.class);
		task_intent.putExtra(kPlaylistFilenameKey, kPlaylistFile);
		task_intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
		startService(task_intent);
	}

	// Fills the track info fields from the item and its stream metadata
	private void fillTrackInfo(final AudioItem item,
							   final StreamMetadata metadata)
	{
		// The empty metadata is a shared instance compared by identity, so only real metadata adds
		// the stream lines.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newline_str = System.getProperty("line.separator");
			// Example: a station titled "Radio" whose metadata title is "Now Song" gets "Radio",
			// two line separators, then "Now Song".
			trackInfoTitle = (metadata.getTitle().length() > 0) ? (item.title + newline_str + newline_str + metadata.getTitle()) : item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, each from a formatted string resource.
			trackInfoShoutcast = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline_str +
									   getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newline_str +
									   getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newline_str +
									   getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newline_str +
									   getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			// Just show selected title
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked, so onPrepareDialog hides those rows. The description
		// comes from the playlist item itself.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the lookup listeners with the result. It ends the lookup state at once, so a state
	 * save from now on no longer records a pending lookup.
	 */
	void showTrackInfo(final AudioItem item,
							   final StreamMetadata metadata)
	{
		// Clearing first keeps onSaveInstanceState from storing pendingItem and starting the
		// lookup again after recreation.
		pendingTask = null;
		pendingItem = null;

		// Show on UI thread
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove busy progress dialog
					removeDialog(kGettingTrackInfo);
					// The work is posted to handler, which belongs to the thread that created the
					// activity. The busy dialog goes first, then the fields are filled and the
					// view scrolled back to the top.
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog only fills
					// the views while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(kShowingTrackInfo);
					// The analytics label depends on whether the item's URL differs from
					// lastBadHtml.
					Analytics.trackTrackerEvent("Audio", "Show Track Info", isDifferentFromLastBad(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
	 * other mode reset the shuffle drawable with the plain tint colour.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode sm)
	{
		ImageButton image_button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (image_button == null)
			return;

		// Returns early when the controls layout has no shuffle indicator.
		switch (sm)
		{
			case SEQUENTIAL:
				image_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image_button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			// Only the colour filter changes here, so the drawable set by an earlier SEQUENTIAL
			// call stays.
			case SHUFFLE:
				image_button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				image_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				image_button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
	 * stores the mode name in the app preferences and shows a toast when a message is given.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode new_shuffle_mode,
								 final String message)
	{
		if (playlist != null)
		{
			// Update playlist
			playlist.shuffleMode = new_shuffle_mode;
			// Switching to SHUFFLE reorders this list right away. Switching back to SEQUENTIAL
			// only changes the mode field here.
			if (new_shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist ap = (audioService != null) ? audioService.getPlaylist() : null;
		if (ap != null)
		{
			// Sync up the service's playlist state
			ap.shuffleMode = new_shuffle_mode;
			// The service's list is only shuffled when it does not contain every item of this
			// list. When the service shares this very playlist, which onServiceConnected sets up,
			// it is not shuffled a second time.
			if (new_shuffle_mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !ap.containsAll(playlist)))
				ap.shuffle();
		}

		// Store the mode
		updateShuffleIcon(new_shuffle_mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.putString(kShuffleState, new_shuffle_mode.name());
				editor.commit();
			}
		}

		// Display message if enabled
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and any unknown mode show the plain repeat drawable in the tint colour. ONE_TRACK swaps
	 * in the repeat-one drawable, and ALL_TRACKS keeps the plain drawable but uses the accent
	 * colour.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode rm)
	{
		ImageView image_view = (ImageView)findViewById(R.id.indicator_repeat);
		if (image_view == null)
			return;

		switch (rm)
		{
			case OFF:
				image_view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			// ONE_TRACK is the only mode that changes the drawable itself.
			case ONE_TRACK:
				image_view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				image_view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image_view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				image_view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Pushes the repeat mode to the service and this playlist, updates the icon and stores the
	 * mode name. The option menu paths pass a null message, so no toast shows for them.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat_mode,
							   final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeat_mode);

		if (playlist != null)
			playlist.repeatMode = repeat_mode;

		updateRepeatIcon(repeat_mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(kRepeatMode, repeat_mode.name());
				editor.commit();
			}
		}

		// The toolbar toggle passes a message. showToast also ignores empty strings.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by `which`. The cancel listener covers
	 * back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(final String message,
									  DialogInterface.OnClickListener ok_listener,
									  DialogInterface.OnCancelListener cancel_listener)
	{
		// The support AlertDialog is created and shown directly and is not a managed dialog, so it
		// does not come back after recreation.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, ok_listener).setNegativeButton(android.R.string.cancel, ok_listener).setOnCancelListener(cancel_listener).create().show();
	}

	// Update button state
	private void updatePlayButtons(final boolean is_playing)
	{
		// Pause shows only while the service is playing this playlist. If another playlist plays,
		// this screen still shows the play button.
		boolean show_pause = is_playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show_pause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show_pause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty. Otherwise
	 * cacheService resolves the name to a full path, and the file's existence on disk decides.
	 */
	private boolean isCachedFileAvailable(final String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null URL counts as not different. While lastBadHtml is null, any non-null URL counts as
	 * different.
	 */
	private boolean isDifferentFromLastBad(final String uri)
	{
		return (uri != null && (!uri.equals(lastBadHtml)));
	}

	/**
	 * Used when WRITE_SETTINGS is not granted. It explains the need, then opens the system screen
	 * for this package. The result returns to onActivityResult under kWriteSystemSettings, which
	 * resumes with requestWritePermission.
	 */
	private void requestSettingsPermission(final int request_code,
										   final int track_index)
	{
		// Store the request in case of onActivityResult callback
		pendingRequestCode = request_code;
		pendingRequestType = track_index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// The data URI names this app's package so the settings screen opens on
						// its own entry.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, kWriteSystemSettings);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear pending request
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			});
	}

	// Hands the new playlist to the audio service, keeping its current track
	private void syncServicePlaylist(final Playlist new_playlist)
	{
		// Hands a newly loaded or expanded playlist to the service while keeping the service's
		// current track selected in it. Nothing happens without a service or a new playlist.
		if (audioService != null && new_playlist != null)
		{
			Playlist audio_playlist = audioService.getPlaylist();
			if (audio_playlist != null)
			{
				Playlist.checkState();
				// When the service's list is not the same list as this.playlist, the new list only
				// replaces it if it matches. Otherwise the method returns and the service keeps
				// playing its own playlist.
				if (!audio_playlist.isSameList(playlist))
				{
					if (!audio_playlist.matches(new_playlist))
						return;
					// The service's current index is trusted only if that slot still holds the
					// service's current item. If not, the item is searched for in the new list.
					int index = audio_playlist.getCurrentIndex();
					// Example: index 3 in the old list no longer holds the playing track, so the
					// new list is searched, first by item equality and then by URL. -1 means not
					// found.
					if (index == -1 || !AudioItem.isSameTrack(audio_playlist.get(index), audioService.getCurrentItem()))
					{
						AudioItem current_item = audioService.getCurrentItem();
						if (current_item != null)
						{
							// indexOf compares whole items. indexOfUrl is the fallback for a copy
							// of the track whose other fields differ.
							index = new_playlist.indexOf(current_item);
							if (index == -1)
								index = new_playlist.indexOfUrl(current_item.url);
						}
						else
							index = -1;
					}
					// hasIndex rejects -1 and out-of-range values, so the new list's selection
					// only moves to a real slot.
					if (new_playlist.hasIndex(index))
						new_playlist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state, so savePlaybackState and
				// the adapter see the true state.
				new_playlist.playbackState = audioService.getState();
			}
			// This runs whenever a service exists, including when it had no playlist. Only the
			// mismatch case above returns early.
			audioService.setPlaylist(new_playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created on first use and reused, so a new message replaces the text of the one
	 * on screen.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			// Create the toast on demand
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			// Null and empty text are ignored, so callers can pass optional messages straight
			// through.
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Works out the accent and tint colours and applies them to the player controls. theme_color
	 * -1 means: take the primary text colour of the toolbar theme.
	 */
	private void applyThemeColors(int theme_color)
	{
		// With -1 and no toolbar theme, accentColor keeps its previous value.
		if (theme_color == -1)
		{
			int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme_id != 0)
			{
				theme_color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbar_theme_id));
				accentColor = theme_color;
			}
		}
		else
		{
			accentColor = theme_color;
		}
		// The tint starts as the accent. With a toolbar theme it becomes that theme's secondary
		// text colour, with the accent as the second argument.
		tintColor = accentColor;
		int toolbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme_id != 0)
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbar_theme_id), accentColor);

		// Play, pause, previous, next, the track title and both time labels get the accent. The
		// shuffle and repeat indicators get the softer tint.
		ImageView image_view = (ImageView)findViewById(R.id.play);
		if (image_view != null)
			image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image_view = (ImageView)findViewById(R.id.pause);
		if (image_view != null)
			image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView text_view = (TextView)findViewById(R.id.track_title);
		if (text_view != null)
			text_view.setTextColor(accentColor);

		text_view = (TextView)findViewById(R.id.time_current);
		if (text_view != null)
			text_view.setTextColor(accentColor);

		image_view = (ImageView)findViewById(R.id.prev);
		if (image_view != null)
			image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		image_view = (ImageView)findViewById(R.id.next);
		if (image_view != null)
			image_view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// The tint set here is overwritten again by updateShuffleIcon and updateRepeatIcon
		// whenever a mode changes.
		image_view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image_view != null)
			image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		image_view = (ImageView)findViewById(R.id.indicator_repeat);
		if (image_view != null)
			image_view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		text_view = (TextView)findViewById(R.id.time_total);
		if (text_view != null)
			text_view.setTextColor(accentColor);
	}

	/**
	 * Checks run in order and each failure shows a long toast and returns: external storage not
	 * mounted, no playlist, no item at the index, a live stream, or a ringtone on a device without
	 * telephony.
	 */
	private void setRingtone(final int track_index,
							 final int ringtone_type)
	{
		// Make sure external storage is mounted
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// hasIndex guards the get, so an out-of-range index ends up in the "could not get selected
		// item" toast.
		AudioItem item = playlist.hasIndex(track_index) ? playlist.get(track_index) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Make sure this is not a live stream
		if (item.trackType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs telephony. Notification and alarm sounds are allowed on
		// devices without it.
		if (!hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Update ringtone
		Intent intent = new Intent(this, SetRingtoneService.class);
		// The work is handed to SetRingtoneService together with the item, the playlist folder and
		// the type. Its result comes back as a RINGTONE_SET or ERROR broadcast.
		intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
		startService(intent);
	}

	private void setTotalTime(final String total_time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total_time);
	}

	/**
	 * Selects a track and sends the service a play intent for it. Without an item from the adapter
	 * or a service instance, only the playlist's current index changes.
	 */
	private void playTrack(final int track_index)
	{
		// The adapter's positions are the playlist's indices, so the same index picks the item
		// below.
		if (playlist != null)
			playlist.setCurrentIndex(track_index);

		// Get item for selected track
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// A null adapter, meaning refreshList has not run yet, yields no item and no playback.
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(track_index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);

			// Start playing
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The index travels in the intent extra, and the service's playlist was set just
			// before, so both refer to the same list.
			intent.putExtra(kAudioServiceTrackIndexKey, track_index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// When the service instance exists but is no longer bound, it is bound again with the
			// same intent. The UI then refreshes in onServiceConnected instead of here.
			if (!serviceBound)
			{
				// The service hasn't been bound yet
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTime(final String current_time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(current_time);
	}

	/**
	 * Lower-cases the prefix and appends "_event", giving "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. setRingtone only passes the
	 * three known types.
	 */
	private String typeLabel(final int ringtone_type)
	{
		int res;
		switch (ringtone_type)
		{
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			// Any other type throws IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}
		return getString(res);
	}

	/**
	 * Sets the title line and records the text in statusText, which is saved in the instance state
	 * and restored in onCreate.
	 */
	private void setTrackTitle(final String title)
	{
		// statusText is updated even when no title view exists, so the text survives recreation.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The result comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expand_intent = new Intent("com.elrebex.online13.Audio71864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71864_PlaylistManager.class);

		// Describe the playlist to expand
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The descriptor carries the key, the stored shuffle and repeat modes and the class name
		// as id, so the expanded list keeps this screen's settings.
		builder.key = kPlaylistKey;
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The descriptor is stored with the manager before the service starts, so it is in place
		// when the EXPAND intent is handled.
		Audio71864_PlaylistManager.setCurrentPlaylist(builder.build());
		// Resource ids rather than contents are sent. The manager reads the arrays itself.
		expand_intent.putExtra(kPlaylistManagerFilesResId, kPlaylistResourceArrayId);
		expand_intent.putExtra(kPlaylistManagerTitlesResId, kPlaylistTitlesResourceArrayId);
		expand_intent.putExtra(kPlaylistManagerDescriptionsResId, kPlaylistDescriptionsResourceArrayId);
		expand_intent.putExtra(kPlaylistManagerTrackTypesResId, kPlaylistTrackTypesResourceArrayId);
		expand_intent.putExtra(kPlaylistFilenameKey, kPlaylistFile);
		// Saving after expanding is why the EXPANDED handler, unlike the LOADED one, does not call
		// savePlaylist.
		expand_intent.putExtra(kSaveAfterExpanding, true);
		startService(expand_intent);

		// Display refresh activity
		startRefreshIndicator();
	}

	/**
	 * Puts the current playlist into the list view, restores the saved scroll position and runs a
	 * scheduled autoplay when the service is ready.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as both click and menu listener. Later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71864));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Set list index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// The index saved by savePlaybackState. 0 means the top of the list when nothing is
			// saved.
			int index = prefs.getInt(kListPosition, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Check for a scheduled autoplay operation
		if (playlist != null && audioService != null)
		{
			// The explicit track from the launch intent is handled before the generic pending play
			// of track 0.
			if (autoPlayTrack >= 0)
			{
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. Example: paused on this same playlist, so nothing is started and the
				// user's pause is kept.
				if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
					playTrack(autoPlayTrack);
				// The scheduled index is cleared whether or not it was played, so it fires at most
				// once.
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending, the method returns before the final reset.
				if (!autoPlayPending)
					return;
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same_playlist)
					playTrack(0);
			}
			// Reached after either branch, so a pending play is used up even when playback was not
			// started.
			autoPlayPending = false;
		}
	}

	/**
	 * MODE_PRIVATE keeps the file to this app. The repeat and shuffle modes live here.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(kAudioActivityPrefs, Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins. Enum.valueOf never returns null, and getString falls back to OFF, so
	 * the fallbacks below only run if getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		// An unknown stored name makes valueOf throw IllegalArgumentException.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(kRepeatMode, Playlist.RepeatMode.OFF.name()));
		// Fallback order: this playlist's mode, then the service's, then OFF.
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored name wins, with SEQUENTIAL as the default, and the
	 * playlist and service are used only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode sm = null;
		SharedPreferences app_prefs = getAppPreferences();
		if (app_prefs != null)
			sm = Playlist.ShuffleMode.valueOf(app_prefs.getString(kShuffleState, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (sm == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			sm = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return sm;
	}

	/**
	 * Stores the list scroll position, the playback state and the current index in the activity's
	 * own preferences. Called from onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, such as during a fling or with an empty list, and it
		// is stored as 0.
		int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (list_index == -1)
			list_index = 0;

		// Store list index and player state
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(kListPosition, list_index);
				if (playlist != null)
				{
					// The state is stored as the enum name, and the current index may be -1 when
					// nothing is selected.
					editor.putString(kPlayerState, playlist.playbackState.name());
					editor.putInt(kCurrentTrack, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that matches this one, whether playing, paused or
	 * stopped. The broadcast receiver and the transport buttons use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Determine if the audio service's playlist is the same as this activity's
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * From API 23, writing system settings needs a separate grant the user gives on a settings
	 * screen. Earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules out
	 * setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getPhoneType reports the radio type, and PHONE_TYPE_NONE is a device without a phone
		// radio.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Start the refresh indicator, or defer it until the menu item exists
	private void startRefreshIndicator()
	{
		// The flag is set only when the menu item does not exist yet. onCreateOptionsMenu calls
		// this again once it does.
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Puts the seek bar at 0 and the label at 0:00, looking up the seek bar if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Stop the refresh indicator
	private void stopRefreshIndicator()
	{
		// Clearing the flag keeps a later menu creation from starting the indicator again.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. Full state shows when the service plays this
	 * playlist, otherwise an empty "no track" state.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on each call because onStop nulls it, and a layout
		// without one ends the method.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// Only this playlist's playback enables seeking. Another playlist in the service shows as
		// idle here.
		if (audioService != null && isPlayingThisPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the current one only when there is no title view
				// yet, no text, or the no_track placeholder, so an error message set by the
				// receiver stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getTrackTitle());

				// -1 from getPosition or getDuration shows as 0:00.
				int position = audioService.getPosition();
				String position_text;
				if (position != -1)
				{
					seekBar.setProgress(position);
					position_text = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					position_text = "0:00";
				}
				setCurrentTime(position_text);
				int duration = audioService.getDuration();
				setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				// Starts the one-second progress loop. It ends by itself once the service stops
				// playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
				seekBar.setProgress(0);

			// This listener is called when user moves the knob
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seek_bar,
														final int progress,
														final boolean from_user)
					{
						// Only user drags seek the service, and only for this playlist. The label
						// still follows the knob in every case.
						if (from_user && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seek_bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seek_bar)
					{
					}
				});
			// The listener is installed on each refresh of the enabled bar, replacing the previous
			// one.
			updatePlayButtons(audioService.isPlaying());
			return;
		}

		// Publish empty track title and time
		seekBar.setEnabled(false);
		// The idle state blinks the 0:00 label and redraws the list so no row stays marked as
		// playing.
		seekBar.setProgress(0);
		updatePlayButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		// startBlinking does nothing until the current time view has been looked up.
		// setCurrentTime just before does that.
		startBlinking();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Publishes the playlist to the manager and asks it to save it to the playlist file. The reply
	 * arrives as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71864.PlaylistManager.action.SAVE", null, this, Audio71864_PlaylistManager.class);
		intent.putExtra(kPlaylistFilenameKey, kPlaylistFile);
		// The playlist is handed over through the manager's static slot before the service starts,
		// as in expandPlaylist.
		Audio71864_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Needs the time view to exist. Forcing it visible right away keeps a label hidden by an
	 * earlier blink from staying hidden.
	 */
	private void startBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons are refreshed from the stored modes rather than from the playlist.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * A tap on a track row plays it and logs a Play event.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		// Negative indices, such as a row no longer bound to a position, are ignored.
		if (index < 0)
			return;
		playTrack(index);

		// Log click event
		eventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71864");
	}

	/**
	 * Builds the long-press menu for one track. Each entry's group picks the action and its item
	 * id is the playlist index, which onContextItemSelected reads back.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu,
								  final int index)
	{
		if (playlist != null && playlist.hasIndex(index))
		{
			AudioItem item = playlist.get(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. A missing item gets the generic
				// menu title but still the other entries.
				menu.add(kContextMenuInfo, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs both the option and telephony, matching the check in
			// setRingtone.
			if (ringtoneEnabled && hasTelephony())
				menu.add(kMediaContextMenuRingtone, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(kMediaContextMenuNotification, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(kMediaContextMenuAlarm, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(kMediaContextMenuShare, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71864_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Whether the parent screen is reachable is decided by the shared helper under the "material"
	 * key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Receives the return from the write settings screen started by requestSettingsPermission.
	 */
	@Override
	protected void onActivityResult(final int request_code,
									final int result_code,
									final Intent data)
	{
		// The grant is checked directly with canWriteSettings rather than read from result_code.
		if (request_code == kWriteSystemSettings)
		{
			// With the grant, the request moves on to the storage permission step with the stored
			// code and track index. Without it, the pending request is dropped.
			if (canWriteSettings())
			{
				// Continue the pending request
				if (pendingRequestCode != -1 && pendingRequestType != -1)
					requestWritePermission(pendingRequestCode, pendingRequestType);
			}
			else
			{
				// The user denied the permission - cancel the pending request
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		// Every result is also passed to the base class.
		super.onActivityResult(request_code, result_code, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Button Click Handler
	@Override
	public void onClick(final View v)
	{
		// Handles the transport and mode buttons in the controls layout, telling them apart by
		// view id.
		if (v == null)
			return;

		int vid = v.getId();
		// Play hands this playlist to the service and starts at the playlist's current index, or 0
		// without a playlist.
		if (vid == R.id.play)
		{
			if (audioService != null)
			{
				// Start the audio service in play mode
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index is read before the intent is sent, so a track chosen with prev or next
				// while idle is the one that starts.
				intent.putExtra(kAudioServiceTrackIndexKey, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(kAudioServicePlayerTypeKey, 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71864");
			}
		}
		else if (vid == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (vid == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (vid == R.id.prev)
		{
			// Prev and next go to the service only when it plays this playlist. Otherwise they
			// move this list's own selection and redraw it, without starting playback.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Select this playlist's previous track
				playlist.previous();
				// playlist.previous has just moved the selection, and the adapter is redrawn to
				// show it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (vid == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				// Select this playlist's next track
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				// advance with MANUAL moves the selection as a user action would, then the list is
				// redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (vid == R.id.indicator_shuffle)
		{
			// Toggle shuffle state
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (vid == R.id.indicator_repeat)
		{
			// Toggle amongst repeat modes
			switch (getRepeatMode())
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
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

	// Context menu selection
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Dispatches a context menu choice by group id. The item id is the playlist index given in
		// populateContextMenu.
		int index = item.getItemId();
		// -1 is not a track index, so such items go to the base class.
		if (index == -1)
			return super.onContextItemSelected(item);

		// Groups 11 to 19 cover download, play, pause, stop, rewind and delete actions for a
		// track.
		switch (item.getGroupId())
		{
			case kContextMenuInfo:
			{
				if (playlist != null)
				{
					AudioItem audio_item = playlist.get(index);
					if (audio_item != null)
					{
						audio_item.trackType.isLiveStream();
						// Storing the item and showing the busy dialog is enough. onPrepareDialog
						// for that dialog starts the actual lookup.
						pendingItem = audio_item;
						showDialog(kGettingTrackInfo);
					}
				}
				return true;
			}

			case kMediaContextMenuRingtone:
			{
				if (ringtoneEnabled)
				{
					// Each sound type checks the write settings grant first, then moves on to
					// storage permission and the ringtone itself.
					if (canWriteSettings())
						requestWritePermission(kWriteExternalStorageForRingtone, index);
					else
						requestSettingsPermission(kWriteExternalStorageForRingtone, index);
				}
				return true;
			}

			case kMediaContextMenuNotification:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(kWriteExternalStorageForNotification, index);
					else
						requestSettingsPermission(kWriteExternalStorageForNotification, index);
				}
				return true;
			}

			case kMediaContextMenuAlarm:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestWritePermission(kWriteExternalStorageForAlarm, index);
					else
						requestSettingsPermission(kWriteExternalStorageForAlarm, index);
				}
				return true;
			}

			case kMediaContextMenuShare:
			{
				Intent intent = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audio_item = playlist.get(index);
						if (audio_item != null)
						{
							// An item message is built first. The empty check falls back to naming
							// the app.
							String message = describeItem(audio_item);
							// describeItem always returns formatted text, so this check only helps
							// when that text comes out empty.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppNames.getName(this, appNameId));

							// Create share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				return true;
			}

			// Downloads a cacheable, non-live track and plays it once the download finishes,
			// through a PendingIntent handed to the cache service.
			case 11:
			{
				// Download the track and play it when done
				if (playlist != null)
				{
					AudioItem audio_item = playlist.get(index);
					if (audio_item != null && audio_item.isCacheable() && !audio_item.trackType.isLiveStream())
					{
						// PendingIntents that differ only in extras are treated as the same, so
						// fresh request codes from IdGenerator keep this one and the nested load
						// intent apart.
						int request_id = IdGenerator.next();
						Playlist q = playlist;
						String title = audio_item.title;

						// Intent that plays the track once it is downloaded
						Intent play_intent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
						play_intent.putExtra(kAudioServiceTrackIndexKey, index);
						play_intent.putExtra(kAudioServicePlayerTypeKey, 0);
						if (q != null)
							play_intent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", q.id);
						play_intent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71864_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							play_intent.putExtra("com.elrebex.online13.extra.TITLE", title);
						// A nested PendingIntent lets the audio service reload this playlist's
						// file when it has to.
						Intent load_intent = Audio71864_PlaylistManager.newLoadIntent(this, kPlaylistFile);
						play_intent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));

						// The play intent names the playlist id and the manager's action prefix,
						// so the service can find the right list after the download.
						PendingIntent pending_intent = PendingIntent.getService(this, request_id, play_intent, 0);
						if (pending_intent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY starts the service and carries the play intent.
						if (cacheService != null)
						{
							cacheService.download(audio_item.url, false, true, pending_intent);
						}
						else
						{
							Intent download_intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("com.elrebex.online13.extra.FROM_URI", audio_item.url);
							download_intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
							download_intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pending_intent);
							startService(download_intent);
						}

						// Log click event
						eventName();
						getActivityTitleForAnalytics();
						Analytics.sendEvent("Audio", "Play", "Audio71864");
					}
				}
				return true;
			}

			// Download only: the same eligibility as group 11, but no play intent, and the unbound
			// path sends AUTOPLAY false.
			case 12:
			{
				// Download the track without playing it
				if (playlist != null)
				{
					AudioItem audio_item = playlist.get(index);
					if (audio_item != null && audio_item.isCacheable() && !audio_item.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audio_item.url);
						}
						else
						{
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", audio_item.url);
							intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			// Cancelling needs a bound cache service. Without one, the choice is accepted and
			// nothing happens.
			case 13:
			{
				// Cancel the download
				if (playlist != null && cacheService != null)
				{
					AudioItem audio_item = playlist.get(index);
					if (audio_item != null)
						cacheService.cancelDownload(audio_item.url);
				}
				return true;
			}

			// Both groups play the track exactly as a tap on its row does.
			case 14:
			case 15:
			{
				playTrack(index);

				// Log click event
				eventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71864");
				return true;
			}

			// Pause, and stop below, only act when the service plays this playlist and the index
			// is playable, so they cannot affect another playlist's playback.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			}

			// Rewinds the track. If the service plays this playlist, playback seeks to 0 and the
			// stored progress is reset. Otherwise only the cache's stored progress is reset.
			case 18:
			{
				// Rewind the track and its stored position
				if (audioService != null && playlist != null)
				{
					boolean done = false;
					// The list is redrawn only when something was reset, since a missing cache
					// service on another playlist changes nothing.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUrl(index), 0);
						done = true;
					}
					else if (cacheService != null)
					{
						// setProgress2 takes the URL from the playlist, so the reset applies to
						// that track's cached entry.
						cacheService.setProgress2(playlist.getUrl(index), 0);
						done = true;
					}
					if (done)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			// Deletes the cached file directly when bound, or through a DELETE intent to the cache
			// service.
			case 19:
			{
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem audio_item = playlist.get(index);
					if (audio_item != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audio_item.url);
						}
						else
						{
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", audio_item.url);
							startService(intent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and list, restores saved state, reads the autoplay extra and starts
	 * loading or building the playlist. The service bindings wait until onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Acquire broadcast helper
		localBroadcast = LocalBroadcastManager.getInstance(this);

		// Set activity title from resource data
		setToolbarTitle(R.string.Audio71864_activity_title);

		// Inflate the media controls layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated from the stub first, because the button lookups below
		// need its views. If inflation fails, the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Connect to UI elements
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView and its layout manager must exist before refreshList, which may run
		// further down for a playlist built from resources.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet looked up, so the lookup runs once per instance.
		if (appNameId == -1)
			appNameId = AppNames.getAppNameId(this);

		// Recall state (if any)
		boolean restoring_track_info = false;
		// After recreation the dialog state, lookup item, status text and refresh flags come back
		// from the bundle.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(kShowingTrackInfoKey);
			lastBadHtml = savedInstanceState.getString(kLastBadHtml);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(kGettingTrackInfoKey);
			// A dialog on screen or a lookup under way means track info is being restored, which
			// changes the load request below.
			restoring_track_info = showingTrackInfo || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(kTrackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(kTrackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(kTrackInfoArtist);
			trackInfoYear = savedInstanceState.getString(kTrackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(kTrackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(kTrackInfoDescription);
			// A missing scroll key yields 0, the top of the dialog.
			trackInfoScrollY = savedInstanceState.getInt(kTrackInfoScrollY, 0);
			statusText = savedInstanceState.getString(kStatusText);
			if (statusText != null)
				setTrackTitle(statusText);		// Restore status
			// These flags let onCreateOptionsMenu rebuild the refresh item and its indicator as
			// they were.
			startProgressWhenReady = savedInstanceState.getBoolean(kStartProgressWhenReady);
			needRefresh = savedInstanceState.getBoolean(kNeedRefresh);
			playlistExpandable = savedInstanceState.getBoolean(kPlaylistIsExpandable);
		}

		// Check if a track has been scheduled for autoplay
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. onServiceConnected or refreshList plays the track once
			// ready.
			autoPlayTrack = intent.getIntExtra(kAutoPlayTrack, -1);
			intent.getBooleanExtra(kAutoPlayNotification, false);
		}
		// Autoplay of track 0 is never pending at creation; only an explicit autoPlayTrack can
		// start playback.
		autoPlayPending = false;

		// Load from or reload the playlist
		if (!Audio71864_PlaylistManager.isLoading(this))
		{
			// The decision is made from the track types and files arrays. An expandable list goes
			// through the manager, anything else is built here at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71864_track_types, R.array.Audio71864_track_files);
			if (playlistExpandable)
			{
				// Load up the playlist
				needRefresh = true;
				// 86400000 ms (24 hours) is the normal maximum age. While track info is shown or
				// restored, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !restoring_track_info) ? 86400000L : 0L);
			}
			else
			{
				// Create and populate the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Built synchronously from the four resource arrays, with the stored modes and the
				// class name as id, then shown at once.
				builder.key = kPlaylistKey;
				Playlist.PlaylistExpander resources = builder.withResources(this, R.array.Audio71864_track_files,
					R.array.Audio71864_track_titles,
					R.array.Audio71864_track_descriptions,
					R.array.Audio71864_track_types);
				resources.type = Playlist.PlaylistType.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				// The built list is displayed immediately by refreshList. No manager round trip is
				// needed.
				playlist = resources.build();
				refreshList();
			}
		}
		else
		{
			// The manager is still loading from an earlier instance, so no new request is sent. A
			// fresh start recomputes the flags, while a restart keeps the ones from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71864_track_types, R.array.Audio71864_track_files);
				needRefresh = playlistExpandable;
			}

			// Update the display in case the operation has completed
			if (Audio71864_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}

		// Hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the banner ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record orientation at startup
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is saved only when a default display is available.
		if (display != null)
			displayRotation = display.getRotation();

		// Update theme colors
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs. Their content is filled, or their lookup started, later in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
		case kShowingTrackInfo:
			{
				// The inflated view is kept in trackInfoView, because onPrepareDialog and
				// onSaveInstanceState reach the dialog's widgets through it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							// Leaving the dialog by OK or by cancel clears the flag, so it is not
							// shown again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

		case kGettingTrackInfo:
			{
				// The indeterminate progress dialog stays up until showTrackInfo or a failure
				// handler removes it.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						// Cancelling stops the running lookup and clears its state. The dialog is
						// then removed so a later show builds a fresh one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(kGettingTrackInfo);
						}
					}
				});
				return progress;
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	// Create menu from XML resource
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The share item becomes an always-visible action with an icon when enabled, and is
		// removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Update the share icon - display as action if enabled
		if (shareIconEnabled)
		{
			// The share item is looked up before being changed, so a menu resource without it is
			// skipped.
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null)
			{
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null)
				{
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Connect to the refresh menu action
		if (needRefresh)
		{
			// Keeping the item lets a refresh that began before the menu existed start its
			// indicator now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class gets the inflater too and finishes building the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Refresh ad on visible activity
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup, clears the lookup item and drops the service reference. The
	 * binding itself is already released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		// Kill pending task
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Clearing the reference keeps late callbacks from reaching a service through this
		// destroyed activity.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. `done` records whether an item was consumed here, otherwise the
	 * base class decides.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The shuffle cases leave done false, so after changing the mode the base class also sees
		// the item and its answer is returned.
		boolean done = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the service's current track, but only when it plays this playlist and
				// has a current index.
				if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so the list returns to it after the new
				// playlist arrives.
				savePlaybackState();
				expandPlaylist();

				// Log refresh event
				eventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71864");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				done = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			}

			case R.id.share:
			{
				String message = "";
				// The share text prefers the service's current title, unless it is the no_track
				// placeholder, plus the URL of a stream item. Otherwise it describes this list's
				// selected item, and last it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					// Append current title if there is one
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);

					// Append the URI of shareable items
					AudioItem current_item = audioService.getCurrentItem();
					if (current_item != null && current_item.isStream())
					{
						if (message.length() > 0)
							message += " ";
						message += current_item.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track and this playlist has a selected index.
					message = describeItem(playlist.getCurrent());
				}

				// Use default message if all else fails
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppNames.getName(this, appNameId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				done = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Both shuffle items only set the mode, with no toast.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop:
			{
				// Stop current track
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				done = true;
				break;
			}

			default:
				break;
		}

		// Items not handled here go to the base class.
		if (!done)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * The list position and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save list position and player state
		savePlaybackState();
		// Reset here and set again in onRetainCustomNonConfigurationInstance when a configuration
		// change keeps an instance.
		retainingInstance = false;
	}

	/**
	 * Runs on each showDialog. It fills the info dialog from the fields, or starts the lookup for
	 * the busy dialog, which also restarts a lookup restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(final int id,
								   final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// The views are filled only while showingTrackInfo is set and the dialog's view exists.
		if (id == kShowingTrackInfo)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title shows the track_has_no_title string.
				if (tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Artist
				View hv = trackInfoView.findViewById(R.id.artist_heading);
				// For each optional section, heading, divider and text are shown or hidden
				// together, depending on whether the field has text.
				View lv = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (hv != null) hv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null) hv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Album
				hv = trackInfoView.findViewById(R.id.album_heading);
				lv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (hv != null) hv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null) hv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Year
				hv = trackInfoView.findViewById(R.id.year_heading);
				lv = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (hv != null) hv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null) hv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Shoutcast
				hv = trackInfoView.findViewById(R.id.shoutcast_heading);
				lv = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (hv != null) hv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (hv != null) hv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// Description
				hv = trackInfoView.findViewById(R.id.description_heading);
				lv = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (hv != null) hv.setVisibility(View.VISIBLE);
					if (lv != null) lv.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Restoring the offset is posted so it runs after the dialog's layout.
						// Scrolling before layout would have no content height to scroll through.
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									// trackInfoScrollY is 0 for a newly shown track and the saved
									// value after recreation.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (hv != null) hv.setVisibility(View.GONE);
					if (lv != null) lv.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == kGettingTrackInfo)
		{
			// The lookup path depends on the item: live streams fetch stream metadata, bundled
			// files read the asset, and anything else reads the stream's tags.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream whose URL matches lastBadHtml skips the fetch and shows the dialog
				// with empty metadata.
				if (item.trackType.isLiveStream())
				{
					// A new task replaces pendingTask, so the busy dialog's cancel stops the right
					// one.
					if (isDifferentFromLastBad(item.url))
					{
						// Fetch the stream's metadata
						pendingItem = item;
						// The listener reports back to this activity for the given item. The task
						// fetches from the item's URL.
						MetadataTask task = new MetadataTask(new Audio71864_StreamInfoListener(this, item));
						pendingTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					// showTrackInfo with empty metadata shows the dialog with only the title and
					// description.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				// Recorded again, so the lookup is still pending when the state is saved and can
				// restart.
				pendingItem = item;
				TrackInfoCallback listener = new Audio71864_TrackInfoListener(this, item);

				// Read the metadata from the bundled asset
				if (item.isLocal())
				{
					// Local items are assets. The task reads them through an AssetFileDescriptor
					// opened here.
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String uri = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null or
						// empty folder leaves the url as the asset path.
						String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup state is cleared and the
						// fallback runnable is posted to the handler instead.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Audio71864_TrackInfoFallback(this, item));
						return;
					}
				}

				// For all other items the tags are read from the URL by a StreamInfoTask, with the
				// same listener.
				StreamInfoTask task = new StreamInfoTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.url});
				return;
			}

			// No item to look up: the failure runnable is posted and the error is logged to
			// analytics.
			if (handler != null)
				handler.post(new Audio71864_TrackInfoFailure(this));
			Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Check the current shuffle mode
		MenuItem menu_item = menu.findItem(R.id.shuffle_mode);
		if (menu_item != null)
		{
			SubMenu menu2 = menu_item.getSubMenu();
			if (menu2 != null)
			{
				// SEQUENTIAL ticks "off" and SHUFFLE ticks "on".
				MenuItem menu_item2 = menu2.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menu_item2 != null)
					menu_item2.setChecked(true);
			}
		}

		// Check the current repeat mode
		menu_item = menu.findItem(R.id.repeat_mode);
		if (menu_item != null)
		{
			SubMenu menu2 = menu_item.getSubMenu();
			if (menu2 != null)
			{
				// OFF and unknown modes tick "off". ONE_TRACK ticks "single" and ALL_TRACKS ticks
				// "all".
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem menu_item2 = menu2.findItem(id);
				if (menu_item2 != null)
					menu_item2.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Responses from permission requests
	@Override
	public void onRequestPermissionsResult(final int request_code,
										   final String[] permissions,
										   final int[] grant_results)
	{
		// pendingRequestType holds the track index saved by requestWritePermission. A grant sets
		// the matching sound, and a denial or an empty result array does nothing.
		switch (request_code)
		{
			case kWriteExternalStorageForRingtone:
				// grant_results can be empty when the request was interrupted, which the length
				// check covers.
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;

			case kWriteExternalStorageForNotification:
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case kWriteExternalStorageForAlarm:
				if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				// Other request codes go to the base class, yet the pending request is still
				// cleared below.
				super.onRequestPermissionsResult(request_code, permissions, grant_results);
				break;
		}

		// Clear pending request
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed depending on the
	 * manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Handle playlist expansion if applicable
		if (playlistExpandable)
		{
			// The ad state is reset before the playlist work.
			AdManager.reset();
			// EXPANDED means the manager last expanded, so it expands again. SAVED means a saved
			// file exists, which is reloaded with the 24 hour maximum age.
			PlaylistStatus status = Audio71864_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			// For other statuses nothing is started here.
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the framework is keeping an instance across a configuration change. onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The base class supplies the retained object, and this override only records the call.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save activity state
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// Saves the dialog, lookup and refresh state that onCreate reads back.
		super.onSaveInstanceState(outState);

		// Save pending track info request
		if (pendingItem != null)
			outState.putParcelable(kGettingTrackInfoKey, pendingItem);
		// lastBadHtml is always written, even as null, so a restored activity keeps skipping the
		// same stream.
		outState.putString(kLastBadHtml, lastBadHtml);
		outState.putBoolean(kShowingTrackInfoKey, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is up. Otherwise
		// no key is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(kTrackInfoScrollY, trackInfoScrollY);
			}
		}
		// The dialog texts are saved even when no dialog is shown, so they are present if a
		// restored lookup fills them later.
		outState.putString(kTrackInfoTitle, trackInfoTitle);
		outState.putString(kTrackInfoAlbum, trackInfoAlbum);
		outState.putString(kTrackInfoArtist, trackInfoArtist);
		outState.putString(kTrackInfoYear, trackInfoYear);
		outState.putString(kTrackInfoShoutcast, trackInfoShoutcast);
		outState.putString(kTrackInfoDescription, trackInfoDescription);
		outState.putBoolean(kStartProgressWhenReady, startProgressWhenReady);
		outState.putBoolean(kNeedRefresh, needRefresh);
		outState.putBoolean(kPlaylistIsExpandable, playlistExpandable);

		// Save status text
		outState.putString(kStatusText, statusText);
	}

	/**
	 * Binds both services, registers the three local receivers and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Refresh player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService, so a second onStart before the connection arrives does not
			// bind twice.
			serviceBinding = true;
			// The START intent binds to AudioService with player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			intent.putExtra(kAudioServicePlayerTypeKey, 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each cache connection starts a CacheSyncTask in cacheConnection.
		if (!cacheBound)
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Connect to audio service receiver
		if (audioReceiver == null)
		{
			// The receiver is registered once per start. onStop unregisters it and sets the field
			// to null so the next onStart registers again.
			IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// The filter covers the five playlist manager broadcasts handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter(kPlaylistManagerLoaded);
			filter.addAction(kPlaylistManagerNotLoaded);
			filter.addAction(kPlaylistManagerSaved);
			filter.addAction(kPlaylistManagerExpanded);
			filter.addAction(kPlaylistManagerError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}

		// Refresh the screen
		refreshPlaybackUi();
	}

	/**
	 * Releases everything onStart acquired, in the reverse kind of order, and saves an expandable
	 * playlist.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save pending playlists
		if (playlistExpandable && !Audio71864_PlaylistManager.isSaving(this))
			savePlaylist();

		// Kill cache sync task if it is running
		if (cacheSyncTask != null)
		{
			// Cancelling stops the task's loop at the next item and suppresses its list update in
			// onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound)
		{
			// Unbinding here is paired with the bind in onStart or playTrack.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers
		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear UI
		titleView = null;
		// Both views are looked up again after the next start, as the layout may have changed.
		seekBar = null;

		// Stop refresh indicator
		stopRefreshIndicator();
	}

	/**
	 * Called by the base class with the toolbar's swatch colours. -1 means the colour is not
	 * available.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch_color,
										final int text_color)
	{
		// Capture the toolbar color
		if (swatch_color != -1)
		{
			// The swatch also colours the controls bar, so it matches the toolbar.
			toolbarColor = swatch_color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		// A text colour of -1 makes applyThemeColors take its colour from the toolbar theme
		// instead.
		applyThemeColors(text_color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the content layout to the base class. The music controls stub inflated in onCreate
	 * lives in this layout.
	 */
	@Override
	protected void setContentView()
	{
		// Set the main content view for this activity
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,
							  final Intent intent)
		{
			String action = intent.getAction();
			if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion and an expanding ERROR stops the indicator.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,
							  final Intent intent)
		{
			// SAVED is registered but has no branch here, so it is ignored.
			String action = intent.getAction();
			if (kPlaylistManagerLoaded.equals(action))
			{
				// Only hand the playlist over if the service has none or the same one
				boolean are_same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The stored modes are read before the swap and applied over the loaded list, so
				// the saved file cannot override the user's current settings.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				// Restore playlist
				Playlist new_playlist = Audio71864_PlaylistManager.getCurrentPlaylist();
				if (new_playlist != null)
				{
					// The new list becomes this screen's playlist before syncServicePlaylist,
					// which compares the service's list with it.
					playlist = new_playlist;

					// Reapply settings again
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					// The service is synced first so the current track carries over. The list is
					// then redrawn, the icons updated and the playlist saved with the modes
					// applied.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					// When are_same holds, the service is given the new list directly.
					if (are_same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						stopBlinking();
				}
				return;
			}
			// No saved playlist could be loaded, so it is rebuilt from resources, which also
			// starts the refresh indicator.
			if (kPlaylistManagerNotLoaded.equals(action))
			{
				// The EXPANDED reply that follows installs the list.
				expandPlaylist();
				return;
			}
			if (kPlaylistManagerExpanded.equals(action))
			{
				// Same handling as LOADED, except that no save follows, because the manager saves
				// after expanding as asked.
				boolean are_same = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				// Restore playlist
				Playlist new_playlist = Audio71864_PlaylistManager.getCurrentPlaylist();
				if (new_playlist != null)
				{
					playlist = new_playlist;

					// Reapply settings again
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// As in LOADED, the service takes the new list when are_same holds.
					if (are_same)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The indicator is stopped even when no playlist came back.
				stopRefreshIndicator();
				return;
			}
			if (kPlaylistManagerError.equals(action))
			{
				// The status name is turned back into an enum with valueOf.
				String status_name = intent.getStringExtra(kPlaylistManagerStatus);
				if (status_name != null)
				{
					// Saving and loading errors need no UI change here.
					switch (PlaylistStatus.valueOf(status_name))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error stops the refresh indicator started by
						// expandPlaylist.
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,
							  final Intent intent)
		{
		}
	}

	/**
	 * Applies the audio service's state, position, now-playing text and error broadcasts to the
	 * controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,
							  final Intent intent)
		{
			// Broadcasts are ignored unless the service's playlist matches this one, so another
			// playlist's playback never changes this screen.
			String action = intent.getAction();

			// Ignore broadcasts about other playlists
			if (!isPlayingThisPlaylist())
				return;

			// The state arrives as an enum name.
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action))
			{
				String state_name = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra(kAudioServicePlayerTypeKey, 0);
				// An unknown state name makes valueOf throw IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state_name))
				{
					// Preparing already shows the pause button and resets the time, so the
					// controls react before playback actually begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayButtons(true);
						startBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// On stop, a real track title is blanked, while the no_track placeholder
					// stays.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						startBlinking();
						// The compare with getString means the placeholder in the current locale
						// is the one kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					// Playing runs a full refresh, which restarts the progress loop and sets
					// duration and title.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						startBlinking();
						break;

					// A pause stops the blinking so the frozen time stays readable.
					case Paused:
						updatePlayButtons(false);
						stopBlinking();
						break;

					default:
						break;
				}

				// The list is redrawn after any state change so the rows show the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int seek_position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek_position);
					setCurrentTime(TimeFormatter.format(seek_position));
				}
				return;
			}
			if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text shows the no_track placeholder.
				String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// Text arriving while the service is stopped and a real title is shown is
					// replaced by an empty title, in line with the Stopped case above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
				return;
			}
			if ("com.elrebex.online13.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String text = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read. It must be set before execute.
		 */
		Audio71864 owner;

		/**
		 * Runs in the background and walks the playlist, bringing each item's cache entry in line
		 * with the files on storage and with the audio service. It returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Nothing is done without both a playlist and a cache service, and the result is then
			// false.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Storage readability and the caching allowance are read once for the whole pass.
				boolean storage_readable = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isCachingAllowed();

				if (owner.audioService != null)
				{
					// Without a matching service playlist, a shared empty item stands in as
					// current, so no item counts as the current track.
					boolean is_current_playlist = owner.playlist.matches(owner.audioService.getPlaylist());
					// The loop stops early once the task is cancelled, such as from onStop.
					AudioItem curr_item = is_current_playlist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// Items that are null are skipped, and the remaining steps run per item in
					// order: file check, then queue and play states, then the service's state for
					// the current track.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.get(i);
						if (item != null)
						{
							String uri = item.url;
							// isSameTrack against the empty item is false for real tracks.
							boolean is_current_item = item.isSameTrack(curr_item);
							if (owner.cacheService.isInCache(uri))
							{
								// Only items the cache knows about get their files and states
								// checked.
								CacheItem cache_item = owner.cacheService.getItem(uri);
								// Marked downloaded but storage unreadable or the file missing:
								// the flag is cleared so the row no longer claims a local copy.
								if (cache_item.downloaded)
								{
									// Should be cached - make sure the file is there
									if (!(storage_readable && owner.isCachedFileAvailable(cache_item.fileName)))
									{
										// Each correction sets changed so onPostExecute redraws
										// the list.
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// State DOWNLOADED without the flag: the flag is set when the
									// file exists, otherwise the state goes back to NONE.
									if (storage_readable && owner.isCachedFileAvailable(cache_item.fileName))
										owner.cacheService.setDownloaded(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cache_state = cache_item.state;
								// A queued item is downloaded only when caching is allowed and the
								// item is cacheable and not a live stream.
								if (online && cache_state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
										owner.cacheService.downloadFile(item.url);
								}
								else if ((cache_state == CacheItem.CacheState.PLAYING || cache_state == CacheItem.CacheState.STREAMING) && (!is_current_playlist || !is_current_item))
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current track of this playlist is reset to STOPPED.
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Match the current track's state to the audio service
							if (is_current_playlist && is_current_item)
							{
								// The current track's entry follows the service: STREAMING or
								// PLAYING while it plays, PAUSED while paused. A stopped service
								// leaves it as it is.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, with the same rules as the
					// downloaded and DOWNLOADED cases above.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.get(i);
						if (item != null)
						{
							String uri = item.url;
							if (owner.cacheService.isInCache(uri))
							{
								CacheItem cache_item = owner.cacheService.getItem(uri);
								if (cache_item.downloaded)
								{
									// A downloaded item whose file is present is left alone and
									// does not count as a change.
									if (storage_readable && owner.isCachedFileAvailable(cache_item.fileName))
										continue;
									owner.cacheService.setDownloaded(uri, false);
								}
								else
								{
									// Items neither flagged nor in DOWNLOADED state are skipped.
									if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storage_readable && owner.isCachedFileAvailable(cache_item.fileName))
										owner.cacheService.setDownloaded(uri, true);
									else
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}
			// The flag is boxed because this raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread after doInBackground and redraws the list only when the pass was
		 * not cancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean changed = (Boolean)result;
			// The result unboxes the Boolean from doInBackground.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				// Update the list if anything changed
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
