/*
 * Drives a playlist screen. It builds or loads a track list, shows it in a RecyclerView, and
 * forwards play, pause, skip, seek, shuffle and repeat actions to a bound AudioService by starting
 * that service with action intents. A second bound service, AudioCacheService, keeps records of
 * downloaded copies, and CacheSyncTask reconciles those records in the background each time that
 * service connects. Loading and expanding the list run in the playlist manager service; its
 * broadcasts and the player's state broadcasts reach this activity through LocalBroadcastManager
 * receivers, which are registered in onStart and removed in onStop. Row context menus set a track
 * as a ringtone, notification or alarm sound after permission checks, share it, manage its cached
 * file, or look up its details for a dialog, and most screen state round-trips through the
 * instance-state bundle.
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
 * Takes clicks from the player control buttons, and row clicks and context-menu requests from the
 * PlaylistAdapter, which is given this activity three times as its listeners in refreshTrackList.
 */
public class Audio71857
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the vibrant swatch colour reported in onToolbarSwatchReady, which becomes the
	 * background of the music controls bar.
	 */
	private int themeColor;

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so each start
	 * registers every receiver once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Obtained in onCreate, before onStart registers any receiver through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// widgets
	private View trackInfoView;

	// dialog helper variables
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog (id 2), along with trackInfoScrollY. showTrackInfo fills
	 * them, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry
	 * them across recreation so a restored dialog shows the same text at the same scroll offset.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Also saved under "StatusText" and restored through setTrackTitle. Several paths compare it
	 * with the no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;	// text in the title Bar

	// item used for track info operation
	AudioItem pendingTrackInfoItem;

	/**
	 * The lookup started for the progress dialog (id 3), with pendingTrackInfoItem as the track
	 * being looked up. The task is cancelled when that dialog is cancelled or the activity is
	 * destroyed, and is nulled by clearTrackInfoState and showTrackInfo. Only the pending item is
	 * saved, under "GettingTrackInfo", so a recreated activity starts a fresh lookup instead of
	 * keeping the old task.
	 */
	TrackInfoTask trackInfoTask;

	// last bad 7.html file that was downloaded
	volatile String lastBadHtml;

	/**
	 * True when tracks come from the playlist manager (load or expand) rather than straight from
	 * resource arrays. When true, the list is saved in onStop and checked again in onRestart.
	 * Saved under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;		// indicates if playlist is expandable

	/**
	 * When true, track 0 is played as soon as both the service and the list are ready. The flag is
	 * consumed once, in onServiceConnected or refreshTrackList, and onCreate resets it to false.
	 */
	private boolean pendingPlayFromStart;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * A new task is created on every cache-service connection. onStop cancels it and drops it so
	 * it cannot report to a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Found in onCreate from the audio_main layout. Later handlers call getAdapter() on it
	 * directly, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs with refreshEnabled true, and null again when the
	 * refresh item is removed. startRefreshAnimation defers the animation through refreshAnimating
	 * while this is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * refreshAnimating means an expand animation is owed to the refresh item once it exists; it is
	 * saved as "StartProgressWhenActionReady". refreshEnabled decides whether the refresh item
	 * stays in the options menu; it is saved as "NeedRefreshAction".
	 */
	private boolean refreshAnimating;
	private boolean refreshEnabled;

	/**
	 * True while dialog 2 is meant to be up. The dialog's OK button or a cancel clears it. Saved
	 * as "ShowingTrackInfo", and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown by the adapter. It is null until it is built or loaded, so most readers check
	 * it first. Manager broadcasts replace it, and onServiceConnected swaps in the service's own
	 * instance when the two lists match.
	 */
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSyncTask serviceTask;

	// main interface items
	private SeekBar seekBar;
	/**
	 * The time labels under the seek bar. The setters look them up on first use and then reuse the
	 * cached views.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Cached views, looked up lazily by onCreate and updatePlayPauseButtons.
	 * updatePlayPauseButtons shows exactly one of the two buttons at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet set. onCreate replaces it with AppNames.getAppNameId(this), and both share
	 * fallbacks pass it to AppNames.getName.
	 */
	int defaultColor = -1;

	/**
	 * The sound type (context-menu group 1, 2 or 3) and the track index waiting for a permission
	 * answer. -1 in both fields means nothing is pending, and every answer path, whether granted,
	 * refused or cancelled, resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	// toast object
	private Toast toast = null;

	/**
	 * Both colours are recomputed by applyToolbarTheme. The active colour tints the controls; the
	 * inactive colour is derived from the theme's secondary text colour and marks shuffle and
	 * repeat while they are off.
	 */
	private int activeIconColor = 0xDfffffff;
	private int inactiveIconColor = 0xDfffffff;

	/**
	 * serviceBound is true from connection until onStop unbinds. serviceBinding is true from the
	 * bind request until onStop, so onStart does not issue a second bind while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Per-action switches, checked both when the context menu is built and when an item is chosen.
	 * shareMenuEnabled decides whether the toolbar share item is kept or removed.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The visibility the blinker applies to the current-time label on its next tick; it flips
	 * after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created together with the activity, so posted runnables run on the activity's thread.
	 * showTrackInfo and the track-info fallbacks use it to reach the UI from other threads.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
	 * is played once, when the service and the list are both ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True between the cache service's connection and onStop's unbind. onStart binds only when
	 * this is false.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * On connection this stores the service, refreshes the controls, reconciles the local playlist
	 * with the one the service already holds, runs any one-shot autoplay, and updates the mode
	 * icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes from the binder's serviceRef. The code below checks audioService
			// for null before relying on it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			// The controls are refreshed as soon as the service is known. If the service holds
			// another list, they show the idle, blinking state.
			refreshPlayerControls();

			// check playing state from a different service instance
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				// the service is paused for current list
				if (titleBlinker != null) {
					// A service paused on this list should show a steady time label, so the
					// blinker started by refreshPlayerControls is stopped.
					titleBlinker.stop();
				}
			}

			// Three cases. If the service has no list or an empty one, it receives ours without
			// starting playback. If its list matches ours, this activity adopts the service's
			// instance so both share one current index and state. If its list is unrelated,
			// neither side changes.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// use the already loaded playlist
					audioService.setPlaylist(playlist);
					// startIndex is reset and playOnLoad is turned off, the same way playTrack and
					// onClick prepare the service before sending their own play intent.
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				} else {
					if (playlist.matches(newPlaylist)) {
						// replace current playlist with same service playlist
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				// A one-shot autoplay requested by the intent takes precedence over playing from
				// the start. Both flags are cleared so a later reconnection does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;	// once only
					pendingPlayFromStart = false;
				}
				else if (pendingPlayFromStart) {
					playTrack(0);
					pendingPlayFromStart = false;
				}
			}
			// The icons follow the stored preference values, which getShuffleMode and
			// getRepeatMode read first, rather than the service's list.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection this loads the cache records and then starts a background reconciliation of
	 * every track in the current list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// load the cache and merge it
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71857_cache.dat");

			// The sync task starts only after both calls above. Its activity field is set before
			// execute because doInBackground reads the playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio71857.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Only the flags are reset here; onStart will bind again on the next start.
			serviceTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible. startTitleBlink
	 * starts the blinker; the Paused state and a paused service on connection stop it.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {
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
	 * Reads the service's position in milliseconds, moves the seek bar and writes the time label.
	 * While the service is playing it posts itself again after 1000 ms, so updates stop on their
	 * own once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int time = audioService.getPosition();
			if (time != -1) {
				seekBar.setProgress(time);
				setCurrentTimeText(formatTime(time));
			}
			else {
				// A position of -1 means unknown. It is passed to the bar as is, where ProgressBar
				// clamps it to the minimum, and the label shows "0:00".
				seekBar.setProgress(time);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// create progress update message
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Expects a RingtoneManager type constant and maps it to a display name used in error toasts.
	 * Any other value throws IllegalArgumentException, so callers pass TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, not context-menu group numbers.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+ ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Here ringtoneType is the context-menu group (1 ringtone, 2 notification, 3 alarm), not a
	 * RingtoneManager constant. The same number is used as the permission request code, so
	 * onRequestPermissionsResult can tell which sound was requested. The type and index are
	 * recorded before any check so an asynchronous answer can resume the request.
	 */
	private void setSoundWithPermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingPermissionPosition = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// try again
										ActivityCompat.requestPermissions(Audio71857.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									// The negative button falls through to default and clears the
									// pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										// no, thanks
									default:
										pendingPermissionType = -1;
										pendingPermissionPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
							}
						}
				);
			}
			else {
				// The group number is the request code here; onRequestPermissionsResult switches
				// on it.
				ActivityCompat.requestPermissions(Audio71857.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType
				);
			}
		}
		else {
			// permission has already been granted - carry on
			switch (ringtoneType) {
				case 1:
					startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetSoundService(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * holds an item, that the item is not a live stream, and that the device has telephony when a
	 * ringtone is requested. Each failure shows a toast and returns. On success it starts
	 * SetRingtoneService with the item, the list's folder and the RingtoneManager type; that
	 * service reports back by broadcast.
	 */
	private void startSetSoundService(int index, int ringtoneType) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted) {
			// there is no external storage for us to save
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.hasIndex(index)) {
			item = playlist.get(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.trackType.isLiveStream()) {
			// cannot set a live stream as a ringtone, etc.
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		boolean hasTelephony = hasTelephony();
		if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// cannot set ringtone on device without telephony
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to load its stored list file. maxAge is in milliseconds: onCreate
	 * and onRestart pass 86400000 (one day), and onCreate passes 0 when a track-info dialog was
	 * open. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.elrebex.online13.Audio71857.PlaylistManager.action.LOAD",
				null,
				Audio71857.this,
				Audio71857_PlaylistManager.class
		);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71857_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// builds the "listening to" text for the given track
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty for a null item, or for an item with neither a title nor a url; it is still
		// wrapped in the listening_to text below.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details in parentheses follow the title, separated by ", ". For example, title
				// "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)";
				// album "Live" alone gives "Song (Live)"; no details gives just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a stream, a space and the stream url follow the title text; other items show
				// the title text alone.
				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else {
				// An untitled item falls back to its url, if it has one.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * False for null, and for the url recorded in lastBadHtml. onPrepareDialog uses it to skip
	 * fetching info for that stream again, and showTrackInfo uses it to label the analytics event.
	 * lastBadHtml is volatile, so a value written on another thread is seen here.
	 */
	private boolean isNewTrackInfoHtml(String uriString) {
		return uriString != null && !uriString.equals(lastBadHtml);
	}

	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info shows from the top of the dialog.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * May be called from any thread. The lookup fields are cleared at once, so a state save made
	 * from now on records no lookup in progress; the dialog work is posted to the handler. The
	 * posted code closes the progress dialog (3), fills the dialog fields from the item and the
	 * optional stream metadata, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title;
					String shoutcast = "";
					// Null and the shared empty instance, compared by identity, both mean there is
					// no stream metadata, and only the item's own title is shown.
					if (result == null || result == StreamMetadata.empty()) {
						title = item.title;
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						String description = result.getTitle();
						if (description.length() > 0) {
							// Example: item title "Radio" and metadata title "Live set" give
							// "Radio", two line separators, then "Live set".
							title = item.title + lineSeparator  + lineSeparator + result.getTitle();
						}
						else {
							title = item.title;
						}
						// A non-zero online value picks the online label. The five status lines
						// are joined with the platform line separator.
						String shoutcastStatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						shoutcast = shoutcastStatus + lineSeparator +
								currentListeners + lineSeparator +
								peakListeners + lineSeparator +
								maxListeners + lineSeparator +
								bitrate;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for a stream lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String label = "Show Track Info";
					boolean newInfo = isNewTrackInfoHtml(item.url);
					// The analytics value records whether the stream's url was a new one or the
					// one remembered as bad.
					String value = newInfo ? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackTrackerEvent("Audio", label, value);
				}
			});
		}
	}

	private static String formatTime(int msecs) {
		return TimeFormatter.format(msecs);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and a file exists at the
	 * path the service resolves it to. CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Before API 23 the system-settings permission is granted at install, so the answer is always
	 * true there; from API 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Records the request, then explains it in a dialog. OK opens the system write-settings screen
	 * with request code 50, and onActivityResult checks the permission again and resumes through
	 * setSoundWithPermission. Cancel, back or touching outside clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionType = ringtoneType;
		pendingPermissionPosition = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names this app's own package, so the settings screen opens
						// on this app's entry.
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast object is reused, so quick successive messages replace its text rather than
	 * queueing new toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio71857.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatchColor of -1 selects the toolbar theme's primary text colour; any other value is used
	 * directly. If -1 is passed and the theme attribute does not resolve, activeIconColor keeps
	 * its previous value. The controls are then tinted with these colours.
	 */
	private void applyToolbarTheme(int swatchColor) {
		// apply to music controls and status text
		int titleColor;
		if (swatchColor == -1) {
			// no swatch - use toolbar theme
			int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				Context resId = ThemeUtils.obtainTheme(this, themeAttrId);
				titleColor = ThemeUtils.getPrimaryTextColor(resId);
				activeIconColor = titleColor;
			}
		}
		else {
			titleColor = swatchColor;
			activeIconColor = titleColor;
		}
		// The inactive colour defaults to the active one and is replaced below when the toolbar
		// theme resolves.
		inactiveIconColor = activeIconColor;

		// make icon and enabled indicator (dimmer) versions
		int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			Context resId = ThemeUtils.obtainTheme(this, themeAttrId);
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(resId, activeIconColor);
		}

		// apply text and icon colors - ImageView widget requires manual coloring
		ImageView playBtnImage = (ImageView) findViewById(R.id.play);
		if (playBtnImage != null) {
			playBtnImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtnImage = (ImageView) findViewById(R.id.pause);
		if (pauseBtnImage != null) {
			pauseBtnImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = (TextView) findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(activeIconColor);
		}
		TextView currentProgress = (TextView) findViewById(R.id.time_current);
		if (currentProgress != null) {
			currentProgress.setTextColor(activeIconColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalProgress = (TextView) findViewById(R.id.time_total);
		if (totalProgress != null) {
			totalProgress.setTextColor(activeIconColor);
		}
	}

	/**
	 * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager also
	 * counts as telephony present.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	@Override
	public void onItemClick(final int index) {
		// A negative index means no row position, so nothing is played.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71857");
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the track index;
	 * onContextItemSelected reads both back. The info entry is added only when the item exists,
	 * and the ringtone entry also needs telephony. An index outside the list adds nothing at all.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		Playlist playlist = Audio71857.this.playlist;
		if (playlist == null) {
			return;
		}
		if (playlist.hasIndex(index)) {
			AudioItem audioItem = playlist.get(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screen's class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71857_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with the "material" argument.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// resultCode is not consulted; the permission is checked again directly. If it is granted
		// and a request is pending, the request resumes; otherwise the pending fields are cleared.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionPosition);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}
		// Every result, including code 50, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Dispatches on the clicked view's id. Buttons that need the player do nothing while the
		// service is not bound.
		int id = v.getId();
		if (id == R.id.play) {
			// start the stream
			if (audioService != null) {
				// Play hands the local list to the service and starts its play action at the
				// list's current index (0 when there is no list), with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
				intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71857");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service only when the service holds this list.
			// Otherwise only the local current index moves and the rows are redrawn, with no
			// playback.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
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
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			else {
				Playlist playlist = this.playlist;
				if (playlist != null) {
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
		}
		else if (id == R.id.indicator_shuffle) {
			// toggle shuffle state
			Playlist.ShuffleMode oldMode = getShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so the toggle always lands on either
			// SHUFFLE or SEQUENTIAL.
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// toggle repeat state
			Playlist.RepeatMode oldMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
			// each new mode.
			switch (oldMode) {
				case OFF:
					// off -> single
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					// single -> all
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					// all -> off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
	 * takes any action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone has been set successfully
			}
			else if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index that populateContextMenu set; -1 marks an item not tied
		// to a row, which is passed to the superclass.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3. onPrepareDialog then starts the
		// lookup from pendingTrackInfoItem. The item is returned as handled even when no playlist
		// or item is available.
		if (groupId == 6) {
			// get track info
			if (playlist != null) {
				AudioItem audioItem = playlist.get(index);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Sound entries check the system-settings permission first; setSoundWithPermission then
		// checks the storage permission. A group whose action is disallowed breaks out of the
		// switch and still reaches the final return true.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			// Share sends text/plain built from buildNowPlayingText. An empty text falls back to
			// the listening_to string formatted with the app name.
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.get(index);
						if (audioItem != null) {
							String msg = buildNowPlayingText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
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
			}

			// Download and play applies only to cacheable, non-live items. The play intent carries
			// the index, player type 0, the list id, the manager prefix, the title when it is
			// non-empty, and a PendingIntent that reloads the stored list. It is wrapped in a
			// PendingIntent for the cache service to fire when the download finishes.
			case 11: {
				// download and play
				if (this.playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Every PendingIntent gets a fresh request code from IdGenerator. The
						// system treats PendingIntents with equal intents and the same request
						// code as one, and extras do not count toward that equality.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intentPlay = new Intent(
								"com.elrebex.online13.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						intentPlay.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
						intentPlay.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intentPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", playlist.id);
						}
						intentPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX",
								Audio71857_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							intentPlay.putExtra("com.elrebex.online13.extra.TITLE", title);
						}
						Intent intentLoad = Audio71857_PlaylistManager.createLoadIntent(Audio71857.this, "Audio71857_playlist.json");
						intentPlay.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio71857.this, IdGenerator.next(), intentLoad, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this,
								requestCode,
								intentPlay,
								0
						);
						if (pendingIntent != null) {
							// A bound cache service is called directly. Otherwise an explicit
							// DOWNLOAD intent with AUTOPLAY set to true carries the same
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							}
							else {
								Intent intent = new Intent(
										"com.elrebex.online13.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
								intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.sendEvent("Audio", "Play", "Audio71857");
							return true;
						}
						// A null PendingIntent is reported as a failure to start the audio
						// service, and the item still counts as handled.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}

			// Download only: the same path as above, but with no play intent and AUTOPLAY set to
			// false.
			case 12: {
				// download only
				if (this.playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.url);
							return true;
						}
						Intent intent = new Intent(
								"com.elrebex.online13.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			}

			case 13: {
				// cancel download
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71857");
				return true;

			// Pause acts only when the service holds a list matching this one and the index is
			// playable.
			case 16:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isPlayableAt(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			// Stop has the same conditions as pause.
			case 17:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isPlayableAt(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			// Rewind. When the service holds this list and the index is playable, the service
			// seeks to 0 and the cached progress for that url is zeroed. Otherwise only the cached
			// progress is zeroed, and only while the cache service is bound. The rows are then
			// redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					boolean refreshAdapter = false;
					if (sameList && playlist.isPlayableAt(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
						}
						refreshAdapter = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(index), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Delete the cached copy, either directly through the bound service or through an
			// explicit DELETE intent.
			case 19: {
				// delete cached file
				if (this.playlist != null) {
					AudioItem audioItem = playlist.get(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
							return true;
						}
						Intent intent = new Intent(
								"com.elrebex.online13.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						intent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
						startService(intent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Reached by handled groups whose action was disallowed or could not run; the item is
		// consumed anyway.
		return true;
	}

	/**
	 * Order of setup: toolbar title, the inflated control bar, button listeners, the recycler,
	 * restored state, intent extras, obtaining the playlist, the volume stream, the ad, the
	 * display rotation, and theme colours. The receivers and service bindings come later, in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the title bar text
		setToolbarTitle(R.string.Audio71857_activity_title);

		// music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// inflate the music controls
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated view keeps the id it has in its own
			// layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Replaced only while still -1.
		if (defaultColor == -1) {
			defaultColor = AppNames.getAppNameId(this);
		}

		boolean showingInfo;
		if (savedInstanceState != null) {
			// showingInfo is a local copy that also becomes true when a lookup was pending; it
			// only chooses the load age further down.
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// When present, the managed progress dialog restored by the framework goes through
			// onPrepareDialog, which starts a new lookup for this item.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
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

			// refresh animation
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlayFromStart = false;

		// When the manager is already loading or expanding, another request is not started. A
		// fresh start works out whether the list is expandable, a restored one keeps its saved
		// values, and the animation is shown only while expanding.
		if (Audio71857_PlaylistManager.isLoadingOrExpanding(this)) {
			// loading or expanding is in progress
			if (savedInstanceState == null) {
				// check status to see if it is expandable
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71857_track_types, R.array.Audio71857_track_files);
				refreshEnabled = playlistExpandable;
			}
			if (Audio71857_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			// initialize the list of tracks
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71857_track_types, R.array.Audio71857_track_files);
			// An expandable list enables refresh and loads the stored file; the result arrives
			// through PlaylistManagerReceiver. Otherwise the list is built right away from four
			// resource arrays, with the stored modes and this class's name as its id.
			if (playlistExpandable) {
				// playlist needs to be expanded (which will then be loaded)
				refreshEnabled = true;
				// A one-day max age normally; 0 when a track-info dialog was open or a lookup was
				// pending before recreation.
				startPlaylistLoad(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
			}
			else {
				// playlist can be loaded immediately
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio71857/playlist_497626_529499_71857";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio71857_track_files, R.array.Audio71857_track_titles,
						R.array.Audio71857_track_descriptions, R.array.Audio71857_track_types);
				loaded.type = Playlist.PlaylistType.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

		// initialize the display rotation variable
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// ensure that the toolbar and status bar controls are colored to match the theme
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog; its view is inflated once into trackInfoView and
		// reused until removeDialog(2). Dialog 3 is an indeterminate progress dialog whose
		// cancellation aborts the lookup.
		switch (id) {
			case 2: {
				// track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3: {
				// track info progress dialog
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel the background task
						if (trackInfoTask != null) {
							// Cancelling interrupts the task and clears the pending item, so a
							// later state save will not restart it. Removing the dialog makes the
							// next showDialog(3) build a fresh one.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// put the share item in the ActionBar, if enabled
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refresh is enabled, and any animation that was owed
		// is started now. When the item is removed, refreshMenuItem is nulled so
		// startRefreshAnimation defers again.
		if (refreshEnabled) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished lookup. Service unbinding already happened in onStop; only the
		// reference is dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item that leaves itemSelected true is reported as handled. One that sets it false
		// goes to the superclass, whose answer becomes the result; the shuffle items are applied
		// here and still passed on.
		boolean result = false;
		boolean itemSelected = true;
		Playlist playlist = this.playlist;

		// handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before the list is rebuilt by expansion.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71857");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					itemSelected = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					itemSelected = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					itemSelected = false;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemSelected = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemSelected = false;
				break;

			case R.id.goto_current_track:
				// Scrolls only when the service holds this list and has a current index; an offset
				// of 0 puts that row at the top.
				if (isCurrentPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				// Prefers the service's now-playing title, unless it is the no_track text, and
				// appends a stream's url. Otherwise it uses the local current track's text. An
				// empty result falls back to the app name.
				String shareMsg = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isStream()) {
						if (shareMsg.length() > 0) {
							shareMsg += " ";
						}
						shareMsg += audioItem.url;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareMsg = buildNowPlayingText(playlist.getCurrent());
					}
				}
				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, AppNames.getName(this, defaultColor));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(share);
				break;

			default:
				itemSelected = false;
		}

		// process specific menu items
		if (itemSelected == false) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		else {
			result = true;
		}

		return (result);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown, including when the framework restores one
		// after recreation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// track info dialog
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView tv = null;
				View title = null;
				View sep = null;

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows track_has_no_title.
					titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				// artist
				title = trackInfoView.findViewById(R.id.artist_heading);
				// Each section (heading, separator line and text) is shown only when its field is
				// non-empty and hidden with GONE otherwise; the same pattern repeats for every
				// field below.
				sep = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// album
				title = trackInfoView.findViewById(R.id.album_heading);
				sep = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// year
				title = trackInfoView.findViewById(R.id.year_heading);
				sep = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// shoutcast info
				title = trackInfoView.findViewById(R.id.shoutcast_heading);
				sep = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// description
				title = trackInfoView.findViewById(R.id.description_heading);
				sep = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (title != null) {
						title.setVisibility(View.VISIBLE);
					}
					if (sep != null) {
						sep.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
					if (sep != null) {
						sep.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3: {
				// track info progress dialog task
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// attempt to connect and get the content of the 7.html file
						if (isNewTrackInfoHtml(item.url)) {
							pendingTrackInfoItem = item;
							MetadataTask task = new MetadataTask(new Audio71857_StreamInfoListener(this, item));
							trackInfoTask = task;
							task.execute(item.url);
						}
						else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new Audio71857_TrackInfoListener(this, item);
						// The asset path is the folder, "/" and the file name when the folder is
						// non-empty; for example, folder "music" and file "a.mp3" give
						// "music/a.mp3". If openFd throws IOException, the lookup state is cleared
						// and a fallback runnable is posted instead.
						if (item.isLocal()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String fileName = item.url;
								String folderName = playlist != null ? playlist.folder : null;
								String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
								task.execute(getAssets().openFd(path));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio71857_TrackInfoFallback(this, item));
								}
							}
						}
						else {
							// A remote file that is not a live stream is examined through its url.
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				}
				else {
					// something went wrong
					if (handler != null) {
						// A missing item posts the failure handler and logs an analytics error.
						handler.post(new Audio71857_TrackInfoFailure(this));
					}

					Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu radio items that match the stored shuffle and repeat modes each time
		// the menu is shown.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound groups from setSoundWithPermission, mapped to
		// RingtoneManager types. The index comes from the pending field, because the result
		// carries no index of its own.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			// other permissions switch statement cases
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every answer, including refusals and codes handled
		// by the superclass.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to an expandable list: an EXPANDED status expands again, a SAVED status
		// reloads the stored file with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.reset();

			// expand and reload the playlist
			PlaylistStatus status = Audio71857_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// use the stored playlist
				startPlaylistLoad(86400000L);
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
		// Marks that the system is retaining state across a configuration change.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys mirror those read in onCreate. The pending item is written only when it exists, and
		// the scroll offset is read live from the dialog's ScrollView while the dialog is showing.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// get player type configuration setting
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds the player with a START intent and player type 0. BIND_AUTO_CREATE creates the
		// service if it is not running, and the two flags prevent a second bind.
		if (!serviceBound && !serviceBinding) {
			// bind to Service
			serviceBinding = true;

			Intent intent = new Intent(
					"com.elrebex.online13.audio.action.START",
					null,
					this,
					AudioService.class
			);
			intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while unbound; its connection callback merges
		// the cache and starts the sync task.
		if (!cacheBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Player broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
		// track change and error.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrebex.online13.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// register filter to receive notifications from playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Run before the service connects, this shows the idle controls; onServiceConnected
		// refreshes them again.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist unless it is being saved or expanded
		if (playlistExpandable) {
			// Saving is skipped while the manager reports saving or expanding.
			if (!Audio71857_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; clearing trackTitleView also lets
		// refreshPlayerControls rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int primaryTextColor) {
		// -1 means no swatch, and the bar's background is left unchanged. primaryTextColor goes to
		// applyToolbarTheme, where -1 again selects the theme colours.
		if (vibrantSwatch != -1) {
			themeColor = vibrantSwatch;

			// apply the vibrant swatch color to the play audio buttons
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(themeColor);
			}
		}

		// apply text and icon theme colors
		applyToolbarTheme(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void expandPlaylist() {
		// expand automatic playlist off the main thread
		Intent intent = new Intent("com.elrebex.online13.Audio71857.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio71857_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio71857/playlist_497626_529499_71857";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio71857_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71857_track_files);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71857_track_titles);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71857_track_descriptions);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71857_track_types);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71857_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Installs the adapter on first use and otherwise swaps its list, scrolls to the saved row,
	 * then carries out any one-shot autoplay once a service is bound.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71857));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to saved position
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Row saved by savePlaybackState; 0 when none was saved.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			// nothing else to do just yet
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so this plays when the service is stopped, or when it is
			// paused on a different list; a service that is playing is never interrupted.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			// Cleared even when the conditions above prevented playing.
			autoPlayTrack = -1;	// once only
		}
		else if (pendingPlayFromStart) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		else {
			// With no request pending, this returns before clearing pendingPlayFromStart, which is
			// already false.
			return;
		}
		pendingPlayFromStart = false;
	}

	private SharedPreferences getAppPreferences() {
		// A named preference file for the modes, separate from the per-activity getPreferences
		// file that holds the list position.
		return getSharedPreferences("com.elrebex.online13.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant. The
			// playlist and service fallbacks run only when the preferences object is null.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			// Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
			// default.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Switching on shuffle reorders the local list at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when it lacks some track of the local list, or
			// when there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsAll(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// remember the mode
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before the next
				// getShuffleMode reads it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applied to the service first, then to the local list, the icon, the preference and the
		// toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// remember the mode
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// save list position, current track index and playback state
		int first = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (first == -1) {
			first = 0;
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// list position
				editor.putInt("listIndex", first);

				if (playlist != null) {
					// playback status
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit any changed settings
				editor.commit();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.elrebex.online13.Audio71857.PlaylistManager.action.SAVE", null, Audio71857.this, Audio71857_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71857_playlist.json");
		// The list is published through the manager's static setter before the SAVE service starts
		// and reads it.
		Audio71857_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands the given playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		// If the service has no list, the new one is handed over as is.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Called before the service list is compared with the new one.
			Playlist.checkState();
			// Callers assign the new list to this.playlist before calling, so this compares the
			// service's list with it. An unrelated list leaves the service untouched.
			if (!servicePlaylist.isSameList(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The current index is recomputed when the service's index is unset or points at
				// an item other than the one playing: the playing item is found in the new list,
				// first as an item, then by url. Example: the service points at 3 but its playing
				// item sits at 5 in the new list, so 5 is used.
				if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.get(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUrl(currentItem.url);
						}
					}
					else {
						index = -1;
					}
				}
				// An index of -1, or one outside the new list, leaves the new list's current index
				// unchanged.
				if (newPlaylist.hasIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The service's playback state is copied whenever the service already had a list.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds a list matching this one, whether or not it is actually
		// playing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void startRefreshAnimation() {
		// Expanding the action view shows the progress. When the menu item does not exist yet, the
		// flag is left for onCreateOptionsMenu to act on.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			// start once the menu item is available
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void refreshPlayerControls() {
		// The seek bar is looked up again on every call, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Idle state, used when no service is bound or it holds another list: disabled bar,
			// zero times, the no_track title, the blinking time label and redrawn rows.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's range is the track duration in milliseconds.
					seekBar.setMax(audioService.getDuration());	// in milliseconds
					// The title is replaced only when the view is not cached, no status text
					// exists, or the status is no_track, so a title from a broadcast is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int msecs = audioService.getDuration();
					// A duration of -1 means unknown and shows "0:00".
					String totalTime = msecs != -1 ? TimeFormatter.format(msecs) : "0:00";
					setTotalTimeText(totalTime);
					if (audioService.isPlaying()) {
						// send message to update progress
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh. Only user drags seek, and only while the
				// service holds this list; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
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
	 * Sets the current index before reading the item. The item comes from the adapter, and both it
	 * and the service must exist, or nothing happens. The service then receives the list and a
	 * play intent with the index. If not yet bound, the same intent is used to bind, and
	 * onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setPlayOnLoad(false);
		Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
		intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
		startService(intent);

		// Clearing the cached title view lets refreshPlayerControls write the new track's title.
		trackTitleView = null;

		// notify the service
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlayerControls();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing on this list; otherwise play shows.
		boolean ours = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ours) {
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
			if (ours) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// update the shuffle icon to reflect new state
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			// SHUFFLE keeps whatever drawable is current and only recolours it with the active
			// colour.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;

				case SHUFFLE:
					color = activeIconColor;
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// update the repeat icon to reflect new state
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			// ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
			// drawable. Every named mode ends with the SRC_IN filter applied after the switch.
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Zeroes the seek bar and the time label, looking the bar up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		// Starts only once currentTimeView is cached by setCurrentTimeText; the label is forced
		// visible as blinking begins.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a list this screen does not share with the service are ignored, so
			// the controls only follow this list.
			if (!isCurrentPlaylistPlaying()) {
				// this is someone else's playlist - do not respond to this broadcast
				return;
			}

			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name. After any state change the rows
				// are redrawn.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the service's title, switches to the pause button, blinks
					// the time and resets progress to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startTitleBlink();
						// Stopped blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;

					// Paused keeps the time label steady by stopping the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.stop();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds and defaults to 0.
					int progress = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(formatTime(progress));
				}
			}
			else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text arriving while the service is stopped blanks the
				// title, unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Error messages replace the title; a missing message leaves the title as it
					// is.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// check if the service playlist matches the current playlist
				boolean servicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				// get the modes loaded from storage
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the updated playlist
				Playlist playlist = Audio71857_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio71857.this.playlist = playlist;
					// The stored modes override whatever the loaded file held.
					Audio71857.this.playlist.repeatMode = repeatMode;
					Audio71857.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio71857.this.playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved back through the manager.
					savePlaylist();

					// update the audio service playlist if the original matches
					if (servicePlaylist) {
						audioService.setPlaylist(Audio71857.this.playlist);
						audioService.startIndex = 0;
					}

					// Controls are refreshed, and the blinker is stopped again for a paused
					// service on this list.
					refreshPlayerControls();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.stop();
						}
					}
				}
			}
			else if ("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// need the playlist, but it does not exist or is corrupted, so expand again
				expandPlaylist();
			}
			else if ("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// check if the service playlist matches the current playlist
				boolean servicePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				// get the modes loaded from storage
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// get the updated playlist
				Playlist playlist = Audio71857_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio71857.this.playlist = playlist;
					Audio71857.this.playlist.repeatMode = repeatMode;
					Audio71857.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio71857.this.playlist);

					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// update the audio service playlist if the original matches
					if (servicePlaylist) {
						audioService.setPlaylist(Audio71857.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.elrebex.online13.Audio71857.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (name != null) {
					// valueOf throws on an unknown name. Loading and saving errors are ignored,
					// and only an expansion error stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	// checks the cache state of every track in the playlist
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads this activity's playlist and services
		 * from a worker thread.
		 */
		Audio71857 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isCachingAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// The current item is taken from the service only when both share the list.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.get(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						boolean isCurrent = audioItem.isSameTrack(currentItem);
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A record flagged as downloaded whose file is gone, or whose storage
							// is unavailable, loses the flag. A record in state DOWNLOADED without
							// the flag gains it when the file exists, or is reset to NONE when it
							// does not.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The status comes from the record fetched above.
							CacheItem.CacheState status = cacheItem.state;
							// Queued cacheable, non-live tracks start downloading only when
							// caching is allowed.
							if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.url);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent)) {
								// A PLAYING or STREAMING record that is not the service's current
								// track on this list becomes STOPPED.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track becomes STREAMING or PLAYING while playing, or PAUSED
						// while paused. In any other state it is left as is, and the continue
						// skips the changed flag.
						if (samePlaylist && isCurrent) {
							CacheItem.CacheState newStatus;
							if (activity.audioService.isPlaying()) {
								newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(uri, newStatus);
							changed = true;
						}
					}
				}
				else {
					// With no player bound, only the downloaded flags are reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.get(i);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.url;
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result says whether any record changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
