/*
 * Runs a music player screen that lists one playlist in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService keeps a record of downloaded
 * copies of tracks. The playlist is built directly from resource arrays, or it is loaded and
 * expanded by Audio71873_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. Playback commands
 * go to the service as started intents, and the service's broadcasts drive the seek bar, time
 * labels, title and play/pause buttons. Shuffle and repeat modes persist in shared preferences,
 * and ringtone, notification and alarm sounds are set through a permission chain that carries the
 * request in pendingType and pendingTrack.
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

import com.elrebex.online13.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's row-click and row-menu
 * callback, so all user input on this screen arrives through onClick, onItemClick,
 * populateContextMenu and onContextItemSelected.
 */
public class Audio71873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Ids for the managed-dialog API: DIALOG_GET_TRACK_INFO is the progress dialog whose
	 * onPrepareDialog starts a metadata fetch, and DIALOG_SHOW_TRACK_INFO displays the fetched
	 * fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Seeds the four per-instance menu flags (ringtone, notification, alarm, share) when each
	 * activity is constructed.
	 */
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the parent screen.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog; read from the live view in onSaveInstanceState and
	 * reapplied in onPrepareDialog so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is saved as a parcelable, so after recreation
	 * onCreate treats the fetch as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; the progress dialog's cancel and onDestroy cancel it through this
	 * reference.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a track URL by isNewBadHtml and round-tripped through the saved state;
	 * volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must load or expand; it
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the service and the playlist are ready;
	 * onServiceConnected or setupTrackList consumes it and resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Means a refresh indicator is wanted but the menu item did not exist yet; onCreateOptionsMenu
	 * starts it when the item appears, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is on screen; cleared by its OK button and by cancel, and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCache cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet set; onCreate fills it from AppNames.getAppNameId and share actions pass it
	 * to AppNames.getName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * same number is used as the storage-permission request code, so onRequestPermissionsResult
	 * can map it back.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index that pendingType applies to, or -1; it is cleared together with pendingType
	 * on every finish or refusal.
	 */
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * defaultColor tints the main controls and highlights active shuffle/repeat indicators, while
	 * iconColor tints the indicators at rest; applyToolbarTheme replaces both.
	 */
	private int defaultColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound is set when the connection arrives, and serviceConnecting is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceConnecting = false;

	/**
	 * Copied from the static defaultEnabled when the instance is constructed; populateContextMenu
	 * and onContextItemSelected check them before offering or acting on each sound and share
	 * entry.
	 */
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;

	private boolean showShareAction = true;
	/**
	 * Next visibility the blinker applies to the elapsed-time label; it flips on every tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; it is cleared once used
	 * so a reconnect does not start it again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding. The callbacks run on the main thread, so they can touch
	 * views and the playlist fields directly.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the null checks below cover the case
			// where that reference yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before any playlist work, so the controls reflect the service's
			// state even when this screen has no playlist yet.
			updatePlayerUi();
			if (audioService != null) {
				// A paused service that is playing this screen's list makes the elapsed time
				// blink, the same cue the Paused broadcast gives.
				if (isPlayingThisPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null && currentList.size() != 0) {
					// When the service already holds a list that matches this one, the activity
					// adopts the service's instance, so both sides then share one Playlist object
					// with one current index and playback state.
					if (playlist.matches(currentList)) {
						playlist = currentList;
						audioService.startIndex = 0;
						// Binding itself requests no playback: the start index and play-on-load
						// flag are reset, and playback is requested explicitly below through
						// playTrack.
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				} else {
					// A service with no list, or an empty one, is given this screen's playlist
					// without starting it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// An explicit AutoPlayTrack index takes precedence over the generic
				// autoPlayPending request, and both are cleared so a later reconnect does not
				// replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Indicators are drawn from the stored preferences, not from the service, so they
			// match what getShuffleMode and getRepeatMode report elsewhere.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding, points it at the cache file and starts a
	 * CacheSyncTask that reconciles each playlist item with its cache record.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first; mergeAndDelete is then called with this
			// screen's own file name, so it acts on the newly selected cache.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71873_cache.dat");
			// The task gets the activity through a field before execute, and it is stored so
			// onStop can cancel it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio71873.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible; the timing comes from
	 * Blinker, and stopBlinking restores the label to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing: each run updates the seek bar and
	 * elapsed time, then reposts itself only if isPlaying is still true, so the loop ends when
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00 instead of being formatted.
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
		}
	};

	/**
	 * Builds the share text for one item: the title followed by whichever of artist, album and
	 * year are non-empty, in parentheses and comma-separated. For example title Song, artist A and
	 * year 1999 with no album give "Song (A, 1999)". A stream then gets its URL appended after a
	 * space, and an item without a title falls back to its URL alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Only non-empty parts count; with none of the three present, the plain title is
				// used with no parentheses.
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist && haveAlbum && haveYear) {
						text += artist + ", " + album + ", " + year;
					} else if (haveArtist && haveAlbum) {
						text += artist + ", " + album;
					} else if (haveArtist && haveYear) {
						text += artist + ", " + year;
					} else if (haveAlbum && haveYear) {
						text += album + ", " + year;
					} else if (haveArtist) {
						text += artist;
					} else if (haveAlbum) {
						text += album;
					} else {
						text += year;	// Can't be null year here
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				// An item with no title and no URL leaves text empty.
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					text = item.url;
				}
			}
		}
		// The text is always wrapped in the listening_to format string, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * First step of setting a track as a sound after canWriteSettings has passed: it records the
	 * request, makes sure storage write permission is granted, and then calls setAsSound with the
	 * RingtoneManager type for 1, 2 or 3. If permission is missing, it asks for it and returns,
	 * and onRequestPermissionsResult finishes the job with pendingTrack.
	 */
	private void setSoundWithPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		// The pending values are stored before the check so that the asynchronous permission
		// result and the confirm dialog can still see which track was chosen.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType (1, 2 or 3) doubles as the request code, matching
								// the cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio71873.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, and any button other than OK, abandon the request so a
								// later permission result has nothing to act on.
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// For example type 2 with track 5 calls setAsSound(5, TYPE_NOTIFICATION); any other type
		// does nothing but still clears the pending values.
		switch (type) {
			case 1:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAgeMillis as its
	 * MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.elrebex.online13.Audio71873.PlaylistManager.action.LOAD", null, this, Audio71873_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71873_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends the fetch, so a cancel or onDestroy no longer acts on it and no item is saved.
	 */
	void clearTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * New track info is shown from the top of the dialog.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Final step of a track-info fetch: it clears the task fields at once, then posts the dialog
	 * work to handler, which was created on the thread that constructed the activity, so the views
	 * are touched there. The metadata fields are turned into the title and the stream section of
	 * the dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// for it builds a fresh one and runs onPrepareDialog again.
					removeDialog(DIALOG_GET_TRACK_INFO);
					String description = "";
					// Metadata is compared by reference with StreamMetadata.empty(), so only a
					// distinct object counts as real data; the stream title is then shown under
					// the item's title after a blank line.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String title = metadata.getTitle();
						if (title.length() > 0) {
							title = item.title + lineSeparator + lineSeparator + metadata.getTitle();
						} else {
							title = item.title;
						}
						trackInfoTitle = title;
						String onlineStatus = getString(metadata.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						// The stream section lists online status, current and unique listeners,
						// peak listeners, max listeners and bitrate, one per line.
						description += onlineStatus + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
									getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
									getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = description;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Android calls onPrepareDialog on every showDialog, and that is where the
					// stored fields are copied into the dialog's views.
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label depends on whether isNewBadHtml accepts the item's URL.
					String htmlStatus = "Invalid 7.html";
					if (isNewBadHtml(item.url)) {
						htmlStatus = "Valid 7.html";
					}
					Analytics.trackTrackerEvent("Audio", "Show Track Info", htmlStatus);
				}
			});
		}
	}

	/**
	 * Returns true for a non-null value that differs from lastBadHtml and false for null. While
	 * lastBadHtml is null, any non-null URL returns true.
	 */
	private boolean isNewBadHtml(String htmlResponse) {
		if (htmlResponse != null) {
			return !htmlResponse.equals(lastBadHtml);
		}
		return false;
	}

	/**
	 * Returns false without a bound cache service or with an empty name; otherwise it checks the
	 * file at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The view is looked up lazily and cached; onStop clears some of these caches so they are
	 * looked up again after a restart.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, because other code compares it with
		// the no_track string and onSaveInstanceState saves it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing with back or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, then redraws the
	 * indicator, stores the mode and shows the status toast if one was given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					// When the service list holds every track of this list it is not shuffled a
					// second time; the two may be the same object after onServiceConnected adopted
					// the service's instance.
					if (serviceList.containsAll(playlist)) {
						needShuffle = false;
					}
				}
				if (needShuffle) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf, which throws on an unknown name,
				// so renaming a ShuffleMode constant breaks values already stored.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * SHUFFLE is tinted with defaultColor to show it is active and keeps its current drawable;
	 * every other mode restores the shuffle icon tinted with iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the plain icon but ends tinted with
	 * defaultColor, and OFF uses the rest colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and to this list, redraws the indicator, stores
	 * REPEAT_MODE and toasts only when a non-empty status is given (menu items pass null).
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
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
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause appears only when playing is true and the
	 * service's list matches this one. While another screen's playlist is playing, this screen
	 * shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
		boolean showPlay = !isPlayingThisPlaylist;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Records the request and, after confirmation, opens the system write-settings screen with
	 * request code 50; onActivityResult then rechecks canWriteSettings and resumes through
	 * setSoundWithPermission with the stored values.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingType = type;
		pendingTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings entry for this application rather
						// than the general list.
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Hands a newly loaded list to the service while keeping the service's place in it. Callers
	 * assign playlist before calling, so the isSameList check already sees the new list. If the
	 * service's list is a different object that does not match the new one, the service is playing
	 * something else and is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.isSameList(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept if that slot still holds the current item;
					// otherwise the current item is searched for in the new list, first as an item
					// and then by URL. For example, index 3 holding a different track leads to a
					// search, and a miss gives -1.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(serviceList.get(index), audioService.getCurrentItem())) {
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
					// hasIndex filters out -1 and any index beyond the new list, leaving its own
					// current index in place.
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the lists are the same object, so the new
				// list reports what the service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast instance is reused with new text, and empty or null text shows nothing.
	 */
	private void showToast(String text) {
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
	 * Chooses the control colours and tints the player controls. With themeColor -1, the primary
	 * text colour of the toolbar_theme attribute is used, and if that attribute does not resolve
	 * defaultColor keeps its previous value. iconColor is the theme's secondary text colour,
	 * falling back to defaultColor.
	 */
	private void applyToolbarTheme(int themeColor) {
		if (themeColor == -1) {
			// Get from Toolbar
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
			}
		} else {
			defaultColor = themeColor;
		}
		iconColor = defaultColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), defaultColor);
		}
		// Play, pause, previous, next and the time and title labels take defaultColor, and the
		// shuffle and repeat indicators take the quieter iconColor.
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
	}

	/**
	 * Starts SetRingtoneService for one track after checking, in order, that external storage is
	 * mounted, a playlist exists, the index is valid, the item is not a live stream and, for
	 * ringtones only, the device has a phone radio. Each failed check shows its own long toast and
	 * stops.
	 */
	private void setAsSound(int which, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.hasIndex(which)) {
					item = playlist.get(which);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony also returns true when no TelephonyManager is available, so
					// only a device reporting PHONE_TYPE_NONE is refused.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder is sent with the item, so the service can locate the
					// track relative to it.
					setRingtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Play track
	 *
	 * @param which Which track to play
	 */
	private void playTrack(int which) {
		if (playlist != null) {
			playlist.setCurrentIndex(which);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(which);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);	// Already handled here
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", which);
				startService(intent);
				// Clearing the cached title view makes updatePlayerUi treat the title as unset and
				// fetch it again from the service.
				titleView = null;

				// When not bound yet, the same play intent is used to bind, and the UI is
				// refreshed by onServiceConnected instead.
				if (!serviceBound) {
					serviceConnecting = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id = R.string.ringtone;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Builds a Playlist for this screen's key, modes and class name, publishes it through
	 * setCurrentPlaylist, and asks the manager to expand it from the resource arrays for files,
	 * titles, descriptions and track types, saving afterwards. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and both stop the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elrebex.online13.Audio71873.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71873_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio71873/playlist_497626_529499_71873";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The id is the class name, which is later sent as PLAYLIST_ID with download-then-play
		// requests.
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio71873_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71873_track_files);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71873_track_titles);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71873_track_descriptions);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71873_track_types);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71873_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter, scrolls to the row saved by savePlaybackState, and then
	 * honours an auto-play request. A track is started only when the service is stopped, or paused
	 * on another list, so playback of this list is not interrupted.
	 */
	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71873));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is cleared whether or not the track was started.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					// With no request pending there is nothing to clear, so the method returns
					// here.
					return;
				}
				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is read with OFF as default. valueOf either returns a constant or throws, so
	 * the fallbacks below are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when none, because -1 means no row qualifies) and, when
	 * a playlist exists, its playback state name and current index. Called from onPause and before
	 * a refresh.
	 */
	private void savePlaybackState() {
		LinearLayoutManager layoutManager = this.layoutManager;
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
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service's list matches this one, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Settings.System.canWrite exists from API 23; older versions grant the permission at install,
	 * so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view when the menu item exists; otherwise it records the
	 * request in refreshAnimating so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		boolean animate = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			animate = true;
		}
		refreshAnimating = animate;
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

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Refreshes the player area. With no service, or with the service on another list, it disables
	 * the seek bar, shows play, zeroes both times, shows the no_track title and refreshes the
	 * rows. Otherwise it sets the bar's range and position from the service, fills in the times,
	 * starts the once-a-second updater while playing and attaches the drag listener.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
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
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is replaced only when it is unset or still the placeholder, so
				// now-playing text delivered by broadcast is kept.
				if ((titleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// A duration of -1 is shown as 0:00.
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while this list is the service's; otherwise the label
			// follows the drag without seeking.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes this list to the manager, then requests a save to the playlist file; completion
	 * arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elrebex.online13.Audio71873.PlaylistManager.action.SAVE", null,
				this, Audio71873_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71873_playlist.json");
		Audio71873_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Acts only when the time view has been looked up; the label is left visible so a blink does
	 * not end on the hidden phase.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71873");
	}

	/**
	 * Menu entries carry the action as the group id and the track position as the item id;
	 * onContextItemSelected decodes both. Group 6 (info) is added only for an existing item, and
	 * the ringtone entry requires a phone radio.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.hasIndex(position)) {
			return;
		}
		AudioItem item = playlist.get(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71873_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
	 * granted, the stored request continues, refused, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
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
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent metaIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is requested.
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					metaIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", currentIndex);
					metaIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
					startService(metaIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71873");
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null) {
					Intent metaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(metaIntent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent metaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(metaIntent);
				}
				break;
			}

			// When the service is on another list, previous and next only move this screen's own
			// cursor and redraw the rows; nothing is played.
			case R.id.prev:
			{
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				break;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				break;
			}

			// Toggles between the two shuffle modes, starting from the stored one.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String status = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(shuffleMode, status);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String status = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(shuffleMode, status);
				}
				break;
			}

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String status;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						status = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, status);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						status = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, status);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						status = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, status);
						break;

					default:
						break;
				}
				break;
			}

			default:
				break;

		}
	}

	/**
	 * Dispatches a row-menu choice, with the track index taken from the item id. Groups 1 to 3 set
	 * sounds: write-settings permission is needed first, and setSoundWithPermission then checks
	 * storage permission. Group 4 shares, 6 shows info, and 11 to 19 drive downloads and playback
	 * for that row. Unknown groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
				{
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					done = true;
					break;
				}

				case 2:
				{
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					done = true;
					break;
				}

				case 3:
				{
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					done = true;
					break;
				}

				case 4:
				{
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem item2 = playlist.get(trackIndex);
							if (item2 != null) {
								String nowPlayingText = buildNowPlayingText(item2);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					done = true;
					break;
				}

				case 6:
				{
					// Track Info
					if (playlist != null) {
						AudioItem item2 = playlist.get(trackIndex);
						if (item2 != null) {
							item2.trackType.isLiveStream();
							pendingItem = item2;
							// showDialog runs onPrepareDialog for this id, which starts the fetch
							// from pendingItem.
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					done = true;
					break;
				}

				case 11:
				{
					// download
					if (playlist != null) {
						AudioItem item2 = playlist.get(trackIndex);
						if (item2 != null) {
							if (item2.isCacheable() && !(item2.trackType.isLiveStream())) {
								// Start download
								int requestCode = IdGenerator.next();
								Playlist serviceList = playlist;
								String title = item2.title;
								Intent metaIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
								metaIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
								metaIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
								if (serviceList != null) {
									metaIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", serviceList.id);
								}
								metaIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71873_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									metaIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
								}
								Intent loadIntent = Audio71873_PlaylistManager.createLoadIntent(this, "Audio71873_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								metaIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, metaIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service is called directly; otherwise the same
									// request is sent as a DOWNLOAD intent that starts the
									// service.
									if (cacheService != null) {
										cacheService.download(item2.url, false, true, pendingIntent);
									} else {
										Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
										intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
										intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									done = true;
									// done is set before leaving, so the superclass does not also
									// handle the item, and no analytics event is sent.
									break;
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.sendEvent("Audio", "Play", "Audio71873");
							}
						}
					}
					done = true;
					break;
				}

				case 12:
				{
					// cache
					if (playlist != null) {
						AudioItem item2 = playlist.get(trackIndex);
						if (item2 != null) {
							if (item2.isCacheable() && !(item2.trackType.isLiveStream())) {
								// Downloads the track without playing it afterwards; live streams
								// and non-cacheable items are skipped.
								if (cacheService != null) {
									cacheService.downloadFile(item2.url);
								} else {
									Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
									intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					done = true;
					break;
				}

				case 13:
				{
					// stop
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.get(trackIndex);
						if (item2 != null) {
							cacheService.cancelDownload(item2.url);
						}
					}
					done = true;
					break;
				}

				case 14:
				case 15:
				{
					// play or restart
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71873");
					done = true;
					break;
				}

				case 16:
				{
					// pause
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
							// Pause, stop and rewind act on the service only when it is on this
							// list and isPlayableAt accepts the row.
							boolean currentTrack = playlist.isPlayableAt(trackIndex);
							if (playingThisPlaylist && currentTrack) {
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					done = true;
					break;
				}

				case 17:
				{
					// stop
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
							boolean currentTrack = playlist.isPlayableAt(trackIndex);
							if (playingThisPlaylist && currentTrack) {
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					done = true;
					break;
				}

				case 18:
				{
					// rewind
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
							boolean currentTrack = playlist.isPlayableAt(trackIndex);
							boolean doUpdate = false;
							// The current track is sought back to 0 and its stored progress reset;
							// for any other row only the stored progress is reset, which needs the
							// cache service. The rows are redrawn only when something changed.
							if (playingThisPlaylist && currentTrack) {
								audioService.startIndex = 0;
								audioService.setPlayOnLoad(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
								}
								doUpdate = true;
							} else {
								if (cacheService != null) {
									cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
									doUpdate = true;
								}
							}
							if (doUpdate) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					done = true;
					break;
				}

				case 19:
				{
					// delete
					if (playlist != null) {
						AudioItem item2 = playlist.get(trackIndex);
						if (item2 != null) {
							if (cacheService != null) {
								// Deletes the cached copy directly when bound, or through a DELETE
								// intent otherwise.
								cacheService.deleteCachedFile(item2.url);
							} else {
								Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					done = true;
					break;
				}

				default:
					break;
			}
		}
		if (!done) {
			return super.onContextItemSelected(item);
		}
		return done;
	}

	/**
	 * Sets up the screen: it inflates the player controls, wires their clicks, creates the list,
	 * restores the saved dialog and refresh state, and then either starts a playlist load through
	 * the manager or builds the playlist straight from resources. Theme colours are applied last,
	 * after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71873_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout file instead of taking
			// one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppNames.getAppNameId(this);
		}
		// True when the track info dialog was showing or being fetched
		boolean trackInfoPending;
		// A saved pendingItem means a fetch was running, so it counts as pending even when the
		// dialog flag was false.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading: an expandable list is loaded with a maximum age
		// of 86400000 ms (24 hours), or 0 while track info is showing or pending; a fixed list is
		// built from the resource arrays at once and shown.
		if (!Audio71873_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71873_track_types, R.array.Audio71873_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio71873/playlist_497626_529499_71873";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio71873_track_files,
						R.array.Audio71873_track_titles, R.array.Audio71873_track_descriptions,
						R.array.Audio71873_track_types);
				resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				setupTrackList();
			}
		} else {
			// When a load is already running, no second one is started; only a fresh launch
			// recomputes the flags, and the refresh indicator is shown if the manager is
			// expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71873_track_types,
						R.array.Audio71873_track_files);
			}
			if (Audio71873_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it. Cancelling the progress dialog cancels
	 * the fetch and removes the dialog, so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case DIALOG_SHOW_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								});
				dialog = builder.create();
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;

				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced into the action bar. The refresh item is kept and remembered only when
	 * needRefreshAction is set, and a refresh requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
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
	 * Cancels a running fetch so its result is not delivered after the screen is gone.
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
	 * Handles the options menu. Go-to-current scrolls to the service's current index when it is on
	 * this list. Share builds text from the service's title and stream URL, or from this list's
	 * current item, falling back to the app name. Refresh saves the row position before
	 * re-expanding. The shuffle items leave done false, so they also reach the superclass, and the
	 * repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
				if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				done = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				done = true;
				break;
			}

			case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isStream()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrent();
					shareText = buildNowPlayingText(item2);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNames.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				done = true;
				break;
			}

			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71873");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				done = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			}
		}
		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Prepares a managed dialog before it shows. For the info dialog each section (artist, album,
	 * year, stream, description) is shown with its heading and divider when its text is non-empty,
	 * and hidden otherwise. For the progress dialog the matching fetch is started.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case DIALOG_SHOW_TRACK_INFO:
			{
				// Nothing is filled in when the dialog is not meant to be showing or its view was
				// never inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView;
				View divider;
				TextView tv;
				View v;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				divider = trackInfoView.findViewById(R.id.artist_heading);
				v = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
				divider = trackInfoView.findViewById(R.id.album_heading);
				v = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
				divider = trackInfoView.findViewById(R.id.year_heading);
				v = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				v = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
				divider = trackInfoView.findViewById(R.id.description_heading);
				v = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) { divider.setVisibility(View.VISIBLE); }
					if (v != null) { v.setVisibility(View.VISIBLE); }
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out; an
							// earlier scrollTo could be clamped to a shorter height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) { divider.setVisibility(View.GONE); }
					if (v != null) { v.setVisibility(View.GONE); }
					if (tv != null) { tv.setVisibility(View.GONE); }
				}
				break;
			}

			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use MetadataTask only when isNewBadHtml accepts the URL;
					// otherwise the dialog opens at once with empty stream metadata.
					if (item.trackType.isLiveStream()) {
						if (isNewBadHtml(item.url)) {
							pendingItem = item;
							MetadataTask.AudioListener shoutcastTarget = new Audio71873_StreamInfoListener(this, item);
							MetadataTask metaTask = new MetadataTask(shoutcastTarget);
							infoTask = metaTask;
							metaTask.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback metadataTarget = new Audio71873_TrackInfoListener(this, item);
						if (item.isLocal()) {
							// Load from asset
							AssetInfoTask assetTask = new AssetInfoTask(metadataTarget);
							infoTask = assetTask;
							try {
								String fileName = item.url;
								// A non-empty folder is prefixed, so folder "audio" and url
								// "a.mp3" open the asset "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio71873_TrackInfoFallback(this, item));
								}
							}
						} else {
							// Load from url
							StreamInfoTask streamTask = new StreamInfoTask(metadataTarget);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.url});
						}
					}
				} else {
					// Reached when the dialog is prepared without a pending item, for example
					// after an incomplete restore; a failure runnable is posted and the error is
					// tracked.
					if (handler != null) {
						handler.post(new Audio71873_TrackInfoFailure(this));
					}
					Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem2 = subMenu.findItem(itemId);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem menuItem2 = subMenu.findItem(itemId);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pendingType values from setSoundWithPermission; a grant sets
	 * pendingTrack as that sound. The pending values are cleared afterwards in every case,
	 * including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * After returning from the background an expandable list is refreshed: an EXPANDED status
	 * triggers a new expansion and SAVED a reload with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio71873_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is read from the live dialog view only
	 * while the dialog is showing; otherwise the stored value is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or connecting, binds the cache service unless
	 * bound, and registers the receivers once per start. The final updatePlayerUi shows the idle
	 * state until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
			IntentFilter filter = new IntentFilter("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds
	 * both services and unregisters the receivers. The cached title and seek bar views are dropped
	 * so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio71873_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceConnecting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A backgroundColor of -1 leaves the controls' background unchanged; the theme colour is
	 * applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the set-ringtone result broadcasts; neither action changes any state here.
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
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes, sync it to the service, rebuild the list and redraw the indicators,
	 * and LOADED also saves it and refreshes the player. NOT_LOADED starts an expansion, and an
	 * ERROR status of ERROR_EXPANDING stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needPlay is computed before playlist is replaced, so it compares the service
				// with the previous list.
				boolean needPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio71873_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio71873_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (needPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elrebex.online13.Audio71873.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, because valueOf throws
					// on any other value.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the player area; every broadcast is ignored unless the
	 * service's list matches this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name. Preparing and Playing show pause, Stopped resets progress and
				// blanks a shown title, and Paused shows play and starts the blink.
				switch (PlaybackState.valueOf(stateName)) {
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
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped, real text is blanked if a
				// non-placeholder title is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with storage and playback in the background. A
	 * downloaded flag is dropped when the file is gone, a DOWNLOADED state is confirmed or reset
	 * to NONE, queued items start downloading on Wi-Fi, stale PLAYING or STREAMING records become
	 * STOPPED and the current track takes the service's state. Without a service, only the file
	 * checks run. It returns whether any record changed, so the rows are redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services through it.
		 */
		Audio71873 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean playlistUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean isWifi = NetworkState.isWifiAvailable();
				if (activity.audioService != null) {
					boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is playing, items are compared with AudioItem.empty()
					// instead of the service's current item.
					AudioItem current = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean isCurrent = item.isSameTrack(current);
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(uri, false);
									playlistUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								playlistUpdated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (isWifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.trackType.isLiveStream()) {
									activity.cacheService.downloadFile(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!isPlayingThisList || !isCurrent)) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								playlistUpdated = true;
							}
						}
						if (isPlayingThisList && isCurrent) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								// A current track that is neither playing nor paused keeps its
								// record, and continue skips to the next item.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(uri, state);
							playlistUpdated = true;
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						if (activity.cacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							playlistUpdated = true;
						}
					}
				}
			}
			return new Boolean(playlistUpdated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			// onPostExecute runs on the main thread, so the adapter can be notified directly; a
			// cancelled task or an unchanged result skips the redraw.
			Boolean result = (Boolean) o;
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
