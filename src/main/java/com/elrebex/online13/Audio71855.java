package com.elrebex.online13;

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
 * Acts as the click listener for the transport buttons and as the playlist adapter's callback for
 * row taps and row context menus.
 */
public class Audio71855 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent tagged "material" can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text for one item, for example title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)", and a stream item then gets a space and its url appended. With
	 * no title the url alone is used, and with neither the empty string is used, so the result is
	 * always the listening_to resource with that text inserted.
	 */
	private String buildTrackTitle(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The bracket is added only when at least one of artist, album or year is
				// non-empty, so a plain title stays bare, and the comma is written only between
				// parts that are present.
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
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isStream() && title != null && title.length() > 0) {
					title += " " + item.url;
				}
				trackTitle = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackTitle = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Applies playback state, position, now-playing text and error messages from the audio service
	 * to the controls; registered with the local broadcast manager in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				// the service is not playing this activity's playlist
				return;
			}
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or names no constant, so the
				// service must always send a valid state name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A title already on screen is blanked when playback stops, but the
						// no_track placeholder is left in place.
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}
						break;

					// While preparing, the service's title is shown and the pause button appears
					// at once, and the position restarts at zero before any progress arrives.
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

					case Playing:
						// updatePlaybackUi reads the new duration and position and restarts the
						// once-a-second progress updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused playback makes the current-time text blink until another state
						// stops it.
						startBlinking();
						break;

					default:
						break;
				}
				// Rows show per-track playback state, so every state change redraws the list;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updatePlaybackUi sets from the service duration, and TimeFormatter turns it
					// into text.
					int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a real text that arrives while the
				// service is stopped and a title is already shown is replaced by an empty title
				// instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack)) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if (!"com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)
					&& "com.elrebex.online13.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Handles results from the playlist manager service: a loaded or expanded playlist replaces
	 * the shown one, a failed load starts an expansion, and expansion errors end the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because the match is against
				// the old list: true when the service is bound and holds either no playlist or one
				// matching ours, so a service busy with another list is not handed this one.
				boolean loadInService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				// The modes come from preferences, so the user's shuffle and repeat choices
				// override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result through this static slot rather than in the
				// broadcast, and it may be null.
				Playlist newPlaylist = Audio71855_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track index and playback state over into the
					// new list before it is shown.
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Writes the merged list, with its modes, back to the playlist file through
					// the manager's SAVE action.
					savePlaylist();
					if (loadInService) {
						// Safe only because loadInService is false whenever audioService is null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing saved to load, the list is rebuilt from the resource arrays by the
				// manager.
				expandPlaylist();
			} else if ("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that no save is started here, because the expand
				// request itself asks the manager to save afterwards.
				boolean loadInService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71855_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (loadInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when no playlist was published, so the refresh action never stays
				// spinning after an expansion finishes.
				stopRefreshAnimation();
			} else if (!"com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.elrebex.online13.Audio71855.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// Only a failed expansion needs handling, to stop the refresh animation; load
					// and save errors change nothing on screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; neither action
	 * changes anything on screen here.
	 */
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
	 * The list on screen; null until a build or load finishes, and after the service connects it
	 * can be the very instance the service plays.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 until onCreate resolves the application name resource, which the share text uses as its
	 * fallback.
	 */
	int appIconId = -1;
	/**
	 * Request code and track index waiting for a permission or settings result; -1 in both means
	 * nothing is pending, and every path that ends the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; several paths
	 * compare it with the no_track string to decide whether a title may be overwritten, and it is
	 * saved across recreation.
	 */
	private String statusText;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the text of the one already shown rather than
	 * queuing behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Start values only; setToolbarTheme replaces both from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is used
	 * at most once, by refreshList or by the service connection, whichever is ready first.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * When true, track 0 is started as soon as both the playlist and the service are available;
	 * both consumers clear it.
	 */
	private boolean playPending;
	/**
	 * Set when the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for lists that the manager
	 * expands.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a list that the manager must expand; it decides the
	 * load path in onCreate, the save in onStop and the re-sync in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu runs, and also when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The content view of the track info dialog, filled in by onPrepareDialog and read for its
	 * scroll offset by onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the description area, restored after rotation and reset to zero
	 * for new content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Preformatted stream status lines built by showTrackInfo; empty for items without stream
	 * metadata.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * A url equal to this value is treated as already failed by isNewTrackInfoHtml; volatile, so a
	 * write made on another thread is visible to reads here.
	 */
	volatile String lastBadHtml;

	/**
	 * `AudioItem` instance we are currently getting info for. This is `null` if we
	 * are not currently getting info.
	 */
	AudioItem gettingTrackInfoItem;

	private TrackInfoTask trackInfoLoadTask;

	/**
	 * The lookup currently running for the track info dialog; cancelled when the progress dialog
	 * is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The playback service from the binder; null until the first connection and cleared in
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound marks a live connection, while bindRequested stops onStart and playTrack from
	 * binding twice while a bind is still pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	/**
	 * Non-null exactly while registered, so onStart and onStop can pair registration and removal;
	 * the other receiver fields follow the same rule.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * The cache reconciliation task started after the cache service connects; cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Created with the thread's looper when the activity is constructed, so runnables posted from
	 * task callbacks run on the main thread.
	 */
	private final Handler uiHandler = new Handler();

	private boolean textToggleState = false;
	/**
	 * Each tick flips the current-time view between visible and hidden; the toggle state changes
	 * only while the view exists.
	 */
	private Blinker textBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textToggleState ? TextView.VISIBLE : TextView.INVISIBLE);
				textToggleState = !textToggleState;
			}
		}
	});
	/**
	 * Reads the service position once a second and reposts itself only while the service is
	 * playing, so the loop ends by itself when playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows 0:00 and
					// the seek bar receives -1, which a SeekBar clamps to its minimum.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String duration = TimeFormatter.format(seekPosition);
						setCurrentTimeText(duration);
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Used for Android 6+ permissions
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/**
	 * Kept apart from the permission request codes because it comes back through onActivityResult
	 * rather than onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	// Context menu group ids; the item id of each entry is the track index
	private static final int CONTEXT_MENU_GROUPING_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUPING_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUPING_ALARM = 3;
	private static final int CONTEXT_MENU_GROUPING_SHARE = 4;
	private static final int CONTEXT_MENU_GROUPING_TRACK_INFO = 6;
	/**
	 * populateContextMenu adds groups 1 to 4 and 6; onContextItemSelected also handles 11 to 19,
	 * and every entry's item id is the track index.
	 */
	private static final int CONTEXT_MENU_GROUPING_CACHE_AND_PLAY_TRACK = 11;
	private static final int CONTEXT_MENU_GROUPING_CACHE_TRACK = 12;
	private static final int CONTEXT_MENU_GROUPING_STOP_CACHING = 13;
	private static final int CONTEXT_MENU_GROUPING_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUPING_PLAY_CACHED_TRACK = 15;
	private static final int CONTEXT_MENU_GROUPING_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUPING_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUPING_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUPING_DELETE_TRACK = 19;

	/**
	 * Before Android 6 (API 23) writing system settings needs no runtime grant, so older devices
	 * always pass.
	 */
	private boolean canWriteSettings() {
		boolean retVal;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio, which is why ringtones are refused
	 * there; a missing TelephonyManager is still treated as supported.
	 */
	private boolean isPhoneSupported() {
		boolean supported = false;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			supported = true;
		}
		return supported;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by button id; the cancel
		// listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code and index are stored first because the system answers later in
	 * onRequestPermissionsResult, which reads them back; when storage permission is already
	 * granted the ringtone is set at once and the pending pair is cleared.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// True after an earlier refusal; the explanation dialog is shown, and only OK goes on
			// to ask the system.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is reused so the result can be
										// mapped back to ringtone, notification or alarm.
										ActivityCompat.requestPermissions(Audio71855.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_CODE_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case REQUEST_CODE_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case REQUEST_CODE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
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
	 * Asks the user to open this app's system write-settings page; the outcome returns through
	 * onActivityResult with REQUEST_CODE_WRITE_SETTINGS, and cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: uri makes the settings screen open on this
								// application's own entry.
								intent.setData(Uri.parse("package:com.elrebex.online13"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is checked through canWriteSettings rather than resultCode; when granted the
		// flow goes on to the storage permission with the saved pair, for example
		// (REQUEST_CODE_ALARM, 4) becomes requestRingtonePermission(3, 4).
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the notification, ringtone and alarm types are valid, and any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameId);
	}

	/**
	 * Each failure (no mounted storage, no playlist, bad index, live stream, ringtone on a device
	 * without telephony) ends with a toast; success hands the item, the playlist folder and the
	 * type to SetRingtoneService, which reports through the ringtone broadcasts.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				AudioItem selectedItem = null;
				if (playlist.hasIndex(trackIndex)) {
					selectedItem = playlist.get(trackIndex);
				}
				item = selectedItem;
				if (item != null) {
					// A live stream has no fixed file, so none of the three sound types can use
					// one.
					if (item.trackType.isLiveStream()) {
						String liveStreamError = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, liveStreamError, Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed on such devices.
						if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String externalStorageError = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, externalStorageError, Toast.LENGTH_LONG).show();
		}
	}

	private ServiceConnection playServiceConnection = new ServiceConnection() {
		// Runs on the main thread once the bind completes; the null checks below cover a binder
		// reference that yields no service.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaybackActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already plays a matching list, the activity adopts that
				// instance so both share one current index; when the service has no list, it gets
				// ours; a non-matching list in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// Handing over a playlist here must not start playback by itself; only the
						// autoplay checks below start a track.
						audioService.setPlayOnLoad(false);
						// Force the adapter to use the new playlist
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
				// A track requested by the launching intent wins over the generic pending play of
				// track 0, and both are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playPending = false;
				} else if (playPending) {
					playTrack(0);
					playPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache index file is selected before the merge so that the merge and the sync
			// task that follows both work on it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71855_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio71855.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			trackInfoLoadTask = null;
		}
	};

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the cache
	 * service turns the name into a path and the file system is checked.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Runs on a background thread and brings the cache records of every playlist item into line
	 * with the files on storage and with what the service is playing; the Boolean result tells
	 * onPostExecute whether rows must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio71855 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			Playlist playlist;
			playlist = activity.playlist;
			boolean itemsChanged = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheIsEnabled = NetworkState.isStorageAvailable();
				boolean downloadIsEnabled = NetworkState.isCachingAllowed();

				if (activity.audioService != null) {
					// When the service plays another list, an empty item stands in for its current
					// item, so isSameTrack is false for every row.
					boolean isLoadedInService = activity.playlist
							.matches(activity.audioService.getPlaylist());
					AudioItem serviceItem;
					if (isLoadedInService) {
						serviceItem = activity.audioService.getCurrentItem();
					} else {
						serviceItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					itemsChanged = false;
					// The loop checks isCancelled on every step, so the cancel in onStop ends it
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.get(index);
						if (item != null) {
							String uri = item.url;
							boolean isServiceItem = item.isSameTrack(serviceItem);

							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded whose file is gone, or whose
									// storage is unavailable, loses the downloaded mark.
									if (!(cacheIsEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										// Cached file can no longer be used
										activity.audioCacheService.setDownloaded(uri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheIsEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when caching is allowed and
								// the item is cacheable and not a live stream.
								if (downloadIsEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isLoadedInService || !isServiceItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// The service's current item takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused, and left
							// unchanged otherwise.
							if (isLoadedInService && isServiceItem) {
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
								activity.audioCacheService.setStatus(uri, state);
								itemsChanged = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					itemsChanged = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.get(index);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded record whose file is still present is skipped,
									// so it does not count as a change.
									if (cacheIsEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheIsEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object retObj) {
			Boolean itemsChanged = (Boolean) retObj;
			if (!isCancelled() && itemsChanged.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis through as
	 * MAX_AGE_MILLISECS; callers pass 86,400,000 (24 hours) or 0, and the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent loadPlaylistIntent
				= new Intent("com.elrebex.online13.Audio71855.PlaylistManager.action.LOAD",
				null, this, Audio71855_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71855_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; when lastBadHtml is null every
	 * non-null value counts as new.
	 */
	private boolean isNewTrackInfoHtml(String html) {
		boolean isNewHtml = (html != null && !html.equals(lastBadHtml));
		return isNewHtml;
	}

	/**
	 * Seeds the manager's current playlist with a list that carries this activity's key, type,
	 * modes and id, then passes the resource array ids so the manager can fill it; the seed must
	 * be in place before startService, and the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent
				= new Intent("com.elrebex.online13.Audio71855.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71855_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder
				= new Playlist.PlaylistExpander(this);
		playlistBuilder.key = "Audio71855/playlist_497626_529499_71855";
		playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio71855_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71855_track_files);
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71855_track_titles);
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71855_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71855_track_types);
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.FILENAME",
				"Audio71855_playlist.json");
		expandPlaylistIntent.putExtra(
				"com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		// The animation ends when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	private SharedPreferences getPlaylistPreferences() {
		SharedPreferences sharedPrefs;
		sharedPrefs = getSharedPreferences(
				"com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
		return sharedPrefs;
	}

	/**
	 * The stored value wins, with OFF as default; the playlist, then the service, then OFF are
	 * consulted only when no preferences object is returned, and valueOf throws on a stored name
	 * that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;
		repeatMode = null;
		SharedPreferences sharedPrefs = getPlaylistPreferences();
		if (sharedPrefs != null) {
			String repeatModeString = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
	 * Same lookup as getRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		shuffleMode = null;
		SharedPreferences sharedPrefs = getPlaylistPreferences();
		if (sharedPrefs != null) {
			String shuffleModeString = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL resets the icon and draws it in the inactive color, SHUFFLE keeps the icon and
	 * uses the active color, and any other mode falls back to the inactive look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = inactiveColor;
					break;
				case SHUFFLE:
					shuffleColor = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, stores it in preferences with
	 * a synchronous commit, and toasts msg when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean regenerate = true;
				if (playlist != null) {
					// The service list is reshuffled only when it lacks some local track; when it
					// already holds them all, as when it is the same instance after
					// onServiceConnected, it is not shuffled a second time.
					regenerate = !servicePlaylist.containsAll(playlist);
				}
				if (regenerate) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPrefs = getPlaylistPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS ends up drawn in the active color
	 * over the repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * The mode goes to the service first, then to the local list, the indicator and preferences,
	 * so a playing service follows the change right away.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPrefs = getPlaylistPreferences();
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Also clears startProgressWhenReady, so a menu created afterwards does not start the
	 * animation again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, start the animation once the menu is created
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Gives the service newPlaylist, keeping its playback position: when the service list is not
	 * the shown one but matches the new one, the service's index is kept if it still points at the
	 * service's current item, otherwise that item is searched in the new list by item and then by
	 * url. For example, service index -1 with the current item at position 5 of the new list sets
	 * index 5.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isSameList(playlist)) {
					// A service list for different content is left untouched, and the new list is
					// not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's state so rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up again on every call because onStop clears it; when the service does
	 * not play this list, everything resets to zero and no_track, and otherwise the maximum,
	 * position, times and title are read from the service.
	 */
	private void updatePlaybackUi() {
		boolean layoutsExist = true;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			layoutsExist = false;
		}
		if (layoutsExist) {
			if (audioService == null || !isPlaybackActive()) {
				// Reset things to initial state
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
					// The service title is written only while no real title is showing, so error
					// text or a streamed now-playing text set by broadcasts is not overwritten.
					if (trackTitleView == null
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String duration;
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						duration = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						duration = "0:00";
					}
					setCurrentTimeText(duration);
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						duration = TimeFormatter.format(totalDuration);
					} else {
						duration = "0:00";
					}
					setTotalTimeText(duration);
					// Restarts the once-a-second progress loop only while the service is actually
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Installed again on each call; seeking goes to the service only while it plays
				// this list, but dragging always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Required by interface but not used
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
						if (user && audioService != null) {
							if (isPlaybackActive()) {
								audioService.seekTo(progress);
							}
							String duration = TimeFormatter.format(progress);
							setCurrentTimeText(duration);
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Required by interface but not used
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Active only when a service is bound, a playlist is shown and the service holds a matching
	 * playlist; most broadcasts and controls check this first.
	 */
	private boolean isPlaybackActive() {
		boolean isActive = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
		return isActive;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is true and the service plays this list; in
		// every other case the play button shows, so exactly one of the two is visible.
		boolean isPlaying = (playing && isPlaybackActive());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(ImageButton.GONE);
			} else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			} else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (textBlinker != null) {
			textBlinker.start();
		}
	}

	/**
	 * Restores visibility after stopping, because the blinker may have left the text hidden;
	 * nothing happens while the time view is missing.
	 */
	private void stopBlinking() {
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String duration) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(duration);
		}
	}

	private void setTotalTimeText(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * statusText is stored before the view lookup, so the title survives even when the layout is
	 * not ready; the view is looked up lazily because playTrack and onStop clear it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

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

	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * The index refers to the adapter position; the playlist is handed to the service without
	 * autoplay and an explicit play intent with TRACK_INDEX starts the track, then the activity
	 * binds if it is not yet bound or refreshes the controls if it is.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem item;
		item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackNumber);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent audioServiceIntent
					= new Intent(audioService.getPlayAction(), null,
					Audio71855.this, audioService.getClass());
			audioServiceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackNumber);
			startService(audioServiceIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the playback state and
	 * the current index in this activity's private preferences; refreshList reads listIndex back
	 * to restore the scroll position.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			String name = "listIndex";
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(name, index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor
								.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the list from its static slot, so it is published before the SAVE action
	 * starts.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent
				= new Intent("com.elrebex.online13.Audio71855.PlaylistManager.action.SAVE",
				null, this, Audio71855_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71855_playlist.json");
		Audio71855_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, then starts a pending autoplay if the service and playlist are ready.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio71855));
		} else {
			PlaylistAdapter adapter
					= (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start a pending or requested playback
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isLoadedInService = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different list,
				// so a track already playing or paused from this list is not interrupted; the
				// request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isLoadedInService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playPending) {
					return;
				}
				boolean isLoadedInService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isLoadedInService)) {
					playTrack(0);
				}
			}
			playPending = false;
		}
	}

	@Override
	public void onItemClick(int trackNumber) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ((trackNumber < 0)
				) {
			return;
		}
		playTrack(trackNumber);
		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71855");
	}

	@Override
	public void populateContextMenu(ContextMenu contextMenu, int trackNumber) {
		if (playlist != null) {
			if (playlist.hasIndex(trackNumber)) {
				AudioItem audioItem = playlist.get(trackNumber);
				if (audioItem != null) {
					String title = audioItem.title;
					contextMenu.setHeaderTitle(title);
					contextMenu.add(CONTEXT_MENU_GROUPING_TRACK_INFO,
							trackNumber, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && isPhoneSupported()) {
					contextMenu.add(CONTEXT_MENU_GROUPING_RINGTONE,
							trackNumber, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					contextMenu.add(CONTEXT_MENU_GROUPING_NOTIFICATION,
							trackNumber, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					contextMenu.add(CONTEXT_MENU_GROUPING_ALARM,
							trackNumber, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					contextMenu.add(CONTEXT_MENU_GROUPING_SHARE,
							trackNumber, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean retVal;
		int trackIndex = menuItem.getItemId();
		if (trackIndex != RecyclerView.NO_POSITION) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case CONTEXT_MENU_GROUPING_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Without the write-settings grant the settings screen comes first, and
						// onActivityResult then continues with the storage permission.
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(REQUEST_CODE_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_TRACK_INFO:
					if (playlist != null) {
						AudioItem item = playlist.get(trackIndex);
						if (item != null) {
							boolean isStream = item.trackType.isLiveStream();
							// Storing the item and showing the progress dialog is enough:
							// onPrepareDialog for GETTING_TRACK_INFO_DIALOG starts the lookup.
							gettingTrackInfoItem = item;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent;
						String title = "";
						shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.get(trackIndex);
							if (item != null) {
								// Same share text as buildTrackTitle produces; a missing item or
								// playlist shows an error toast and shares nothing.
								title = buildTrackTitle(item);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											AppNames.getName(this, appIconId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_PLAY_TRACK:
				case CONTEXT_MENU_GROUPING_PLAY_CACHED_TRACK: {
					playTrack(trackIndex);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71855");
					retVal = true;
					break;
				}

				// Caches the track and plays it once the download finishes: the cache service is
				// given a PendingIntent for a PLAY intent that carries the index, playlist id,
				// manager prefix, title and a nested PendingIntent that reloads the saved
				// playlist.
				case CONTEXT_MENU_GROUPING_CACHE_AND_PLAY_TRACK:
					if (playlist != null) {
						AudioItem item = playlist.get(trackIndex);
						if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so an
							// earlier one with the same action and component is not returned with
							// its old extras.
							int requestCode = IdGenerator.next();
							Playlist playlistClone = playlist;
							int trackIndexClone = trackIndex;
							String titleClone = item.title;
							Intent autoPlayIntent
									= new Intent("com.elrebex.online13.audio.action.PLAY",
									null,
									this, AudioService.class);
							autoPlayIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndexClone);
							autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
							if (playlistClone != null) {
								autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID",
										playlistClone.id);
							}
							autoPlayIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
									Audio71855_PlaylistManager.getActionPrefix());
							if (titleClone != null && !titleClone.isEmpty()) {
								autoPlayIntent.putExtra("com.elrebex.online13.extra.TITLE", titleClone);
							}
							Intent loadPlaylistIntent
									= Audio71855_PlaylistManager.createLoadIntent(
									this, "Audio71855_playlist.json");
							autoPlayIntent.putExtra(
									"com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadPlaylistIntent,
											0));

							PendingIntent pendingIntent
									= PendingIntent.getService(
									this, requestCode, autoPlayIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes to it as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {
									audioCacheService.download(
											item.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent
											= new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
											item.url);
									downloadIntent.putExtra(
											"com.elrebex.online13.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"com.elrebex.online13.extra.AUTOPLAY_INTENT",
											pendingIntent);
									startService(downloadIntent);
								}
								String eventName = getEventName();
								String activityName = getActivityTitleForAnalytics();
								Analytics.sendEvent("Audio", "Play", "Audio71855");
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_STOP_CACHING:
					// Cancelling needs a bound cache service; without one this entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem item;
						item = playlist.get(trackIndex);
						if (item != null) {
							audioCacheService.cancelDownload(
									item.url);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_CACHE_TRACK:
					if (playlist != null) {
						AudioItem item;
						item = playlist.get(trackIndex);
						if ((item != null && item.isCacheable()
								&& !item.trackType.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.url);
							} else {
								Intent downloadIntent
										= new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
										item.url);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_DELETE_TRACK:
					if (playlist != null) {
						AudioItem item = playlist.get(trackIndex);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.url);
							} else {
								Intent deleteIntent
										= new Intent("com.elrebex.online13.AudioCache.action.DELETE",
										null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI",
										item.url);
								startService(deleteIntent);
							}
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service plays this list and the chosen
						// row holds a playable track.
						boolean isItem = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayableAt(trackIndex);
						if (isItem) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent audioServiceIntent
									= new Intent(audioService.getPauseAction(), null,
									Audio71855.this, audioService.getClass());
							startService(audioServiceIntent);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_STOP_TRACK:
					if (audioService != null && playlist != null) {
						boolean isItem = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayableAt(trackIndex);
						if (isItem) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent audioServiceIntent
									= new Intent(audioService.getStopAction(), null,
									Audio71855.this, audioService.getClass());
							startService(audioServiceIntent);
						}
					}
					retVal = true;
					break;

				case CONTEXT_MENU_GROUPING_RESET_PROGRESS:
					// Progress is reset in the service when it plays this list, and in the cache
					// record whenever the cache service is bound; rows are redrawn only when
					// something was reset.
					if (audioService != null && playlist != null) {
						boolean isItem = playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayableAt(trackIndex);
						boolean progressReset;
						if (isItem) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(
										playlist.getUrl(trackIndex), 0
								);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(
									playlist.getUrl(trackIndex), 0
							);
							progressReset = true;
						} else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					retVal = true;
					break;

				default:
					retVal = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			retVal = super.onContextItemSelected(menuItem);
		}

		return retVal;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent audioServiceIntent
							= new Intent(audioService.getPlayAction(), null,
							Audio71855.this, audioService.getClass());
					audioServiceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					audioServiceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
					startService(audioServiceIntent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71855");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent audioServiceIntent
							= new Intent(audioService.getPauseAction(), null,
							Audio71855.this, audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent audioServiceIntent
							= new Intent(audioService.getStopAction(), null,
							Audio71855.this, audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaybackActive()) {
					Intent audioServiceIntent
							= new Intent(audioService.getPrevAction(), null,
							Audio71855.this, audioService.getClass());
					startService(audioServiceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaybackActive()) {
					Intent audioServiceIntent
							= new Intent(audioService.getNextAction(), null,
							Audio71855.this, audioService.getClass());
					startService(audioServiceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
	 * Called with the lookup result; the fields are cleared at once and the dialog work is posted
	 * to uiHandler so it runs on the main thread whatever thread called this.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcastInfo;
					// Stream metadata adds its title below the item title after two line
					// separators, and a five-line status block: online or offline, current and
					// unique listeners, peak, maximum and bitrate.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						String title = item.title;
						String shoutcastMetadataTitle = metadata.getTitle();
						if (shoutcastMetadataTitle.length() > 0) {
							title = title + newLine + newLine + shoutcastMetadataTitle;
						}
						trackInfoTitle = title;
						shoutcastInfo
								= getString(
								(metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
						) + newLine
								+ getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses an existing dialog, and onPrepareDialog refills it from
					// the fields set just above.
					showDialog(TRACK_INFO_DIALOG);
					String label;
					// The analytics label depends on whether the item url differs from
					// lastBadHtml.
					if (isNewTrackInfoHtml(item.url)) {
						label = "Valid 7.html";
					} else {
						label = "Invalid 7.html";
					}
					Analytics.trackTrackerEvent("Audio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * New track info shows from the top of the dialog.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog of an earlier track, so showDialog(TRACK_INFO_DIALOG) builds it again.
	 */
	void dismissTrackInfoPopup() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * A color of -1 means the active color comes from the toolbar theme's primary text color; the
	 * inactive color starts equal to it and is replaced by the theme's secondary text color when
	 * the theme attribute resolves.
	 */
	private void setToolbarTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeRes));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;

		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeRes), activeColor);
		}

		ImageView playbackButton = (ImageView) findViewById(R.id.play);
		if (playbackButton != null) {
			playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		playbackButton = (ImageView) findViewById(R.id.pause);
		if (playbackButton != null) {
			playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		playbackButton = (ImageView) findViewById(R.id.prev);
		if (playbackButton != null) {
			playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		playbackButton = (ImageView) findViewById(R.id.next);
		if (playbackButton != null) {
			playbackButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator recolor
		// them when a mode is on.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71855_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// The rest of the class uses recyclerView without null checks, so audio_main must contain
		// the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconId == -1) {
			appIconId = AppNames.getAppNameId(this);
		}
		boolean showingTrackInfoDialog
				= false;

		if (savedInstanceState != null) {
			// Restores the track info fields and flags; a saved in-progress lookup item also
			// counts as a dialog being shown.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfoDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem
					= (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingTrackInfoDialog = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		playPending = false;

		// While the manager is already loading or expanding, no new request is started; its
		// broadcast delivers the result.
		if (!Audio71855_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio71855_track_types, R.array.Audio71855_track_files);
			// Expandable lists are loaded from the saved file with a maximum age of 86,400,000 ms
			// (24 hours), or 0 while a track info dialog is being restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload from scratch unless a track info dialog is being restored
				loadPlaylistService(!showingTrackInfo && !showingTrackInfoDialog ? 86400000L : 0L);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistExpander playlistBuilder
						= new Playlist.PlaylistExpander(this);
				playlistBuilder.key = "Audio71855/playlist_497626_529499_71855";
				Playlist.PlaylistExpander loadedBuilder = playlistBuilder
						.withResources(
								this,
								R.array.Audio71855_track_files,
								R.array.Audio71855_track_titles,
								R.array.Audio71855_track_descriptions,
								R.array.Audio71855_track_types);
				loadedBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation the restored values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio71855_track_types, R.array.Audio71855_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71855_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys control the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display;
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Runs last so the views it colors already exist.
		setToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears the flag so the next state save does
								// not restore it.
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
			case GETTING_TRACK_INFO_DIALOG:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels a running lookup and drops the
						// dialog, so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				break;
		}
		Dialog dialog;
		if (alertDialog != null) {
			dialog = alertDialog;
		} else if (progressDialog != null) {
			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Nothing is filled when the dialog is not marked as showing or its view was never
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				View headerView;
				View separatorView;

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						String shoutcastInfo;
						shoutcastInfo = trackInfoShoutcast;
						textView.setText(shoutcastInfo);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem item = gettingTrackInfoItem;
				// Without an item the failure runnable is posted and no task starts.
				if (item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Audio71855_TrackInfoFailure(this));
					}
					Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// Live streams fetch stream metadata unless their url equals lastBadHtml, in which
				// case the dialog opens at once with empty metadata.
				if (item.trackType.isLiveStream()) {
					if (isNewTrackInfoHtml(item.url)) {
						gettingTrackInfoItem = item;
						MetadataTask.AudioListener handler
								= new Audio71855_StreamInfoListener(this, item);
						MetadataTask task
								= new MetadataTask(handler);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoCallback infoTaskHandler
							= new Audio71855_TrackInfoListener(this, item);
					// Local items are read from the app's assets; for example folder "audio" and
					// url "a.mp3" give "audio/a.mp3", and with no folder the url is used as is.
					if (item.isLocal()) {
						AssetInfoTask assetInfoTask
								= new AssetInfoTask(infoTaskHandler);
						trackInfoTask = assetInfoTask;
						try {
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String fullAssetPath = (folder != null && !"".equals(folder))
									? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio71855_TrackInfoFallback(this, item));
							}
						}
					} else {
						// Other items are read from their url by a StreamInfoTask.
						StreamInfoTask streamInfoTask
								= new StreamInfoTask(infoTaskHandler);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.url});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean retVal;
		retVal = false;
		int itemId = menuItem.getItemId();
		if (itemId == R.id.goto_current_track) {
			int toastId;
			Toast toast;
			// Scrolls to the service's current index, which belongs to this list because
			// isPlaybackActive holds.
			if (isPlaybackActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				toastId = R.string.no_current_track;
				toast = Toast.makeText(this, toastId, Toast.LENGTH_LONG);
				toast.show();
			}
			retVal = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved first so the reloaded list can return to it.
			savePlaylistState();
			expandPlaylist();
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			Analytics.sendEvent("Audio", "Refresh", "Audio71855");
			Analytics.trackTrackerEvent("Audio", "Refresh", null);
			retVal = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent audioServiceIntent
						= new Intent(audioService.getStopAction(), null,
						Audio71855.this, audioService.getClass());
				startService(audioServiceIntent);
			}
			retVal = true;

		} else if (itemId == R.id.share) {
			// The service's current title is preferred, with a stream's url appended; otherwise
			// the local current item is used, and the app name is the last fallback.
			Intent shareIntent;
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isStream()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.url;
					}
				}
			} else {
				Playlist playlist1;
				playlist1 = playlist;
				if (playlist1 != null && playlist1.getCurrentIndex() != -1) {
					title = buildTrackTitle(playlist1.getCurrent());
				}
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppNames.getName(this, appIconId));
			}
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

			startActivity(shareIntent);

			retVal = true;

		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				retVal = true;
			}
		}
		if (!retVal) {
			if (super.onOptionsItemSelected(menuItem)) {
				retVal = true;
			}
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the list position for the next refreshList.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio71855_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent audioServiceIntent
						= new Intent("com.elrebex.online13.audio.action.START", null,
						Audio71855.this, AudioService.class);
				audioServiceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				bindService(audioServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneServiceIntentFilter
					= new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceIntentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerServiceIntentFilter
					= new IntentFilter("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerServiceIntentFilter.addAction("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerServiceIntentFilter.addAction("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerServiceIntentFilter.addAction("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerServiceIntentFilter.addAction("com.elrebex.online13.Audio71855.PlaylistManager.broadcast.ERROR");
			playlistManagerServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerServiceIntentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio71855_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// Cleared so lookups after a restart find the current views.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = false;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedItemId
						= (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = submenu.findItem(checkedItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				menuItem = submenu.findItem(checkedItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		setToolbarTheme(textColor);
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = sParentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		return type;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityName = getString(R.string.Audio71855_activity_title);
		return activityName;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		boolean isDetailActivity = false;
		return isDetailActivity;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
