/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar, driving AudioService for playback and AudioCacheService for downloaded
 * files, both reached through bound ServiceConnections. Playlists come from
 * Audio71853_PlaylistManager, which is started with intents and answers through local broadcasts,
 * handing the playlist over through its static current-playlist slot. The playlist field is shared
 * by the list adapter, the playback service and the manager, and when the service already holds a
 * matching list the activity adopts the service's copy. Shuffle and repeat modes persist in shared
 * preferences and are reapplied to each playlist that arrives. Binding and receiver registration
 * happen in onStart and are undone in onStop, while context-menu actions set ringtones, share
 * text, show track info and manage the cache.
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

import java.io.File;
import java.io.IOException;

public class Audio71853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * -1 means not yet resolved. onCreate fills it from AppNames.getAppNameId, and it is then
	 * passed to AppNames.getName to build the fallback share text.
	 */
	int themeColor = -1;
	
	/**
	 * A ringtone request that is waiting on a permission dialog or on the write-settings screen:
	 * the code is 1 for ringtone, 2 for notification, 3 for alarm, plus the list position it
	 * applies to. -1 in either field means nothing is pending, and every dialog, result and cancel
	 * path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start at the same fixed value, and applyTheme overwrites them once a theme or
	 * toolbar swatch is known. Active tints the transport controls and an enabled mode icon;
	 * inactive tints a disabled mode icon.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested
	 * stops onStart and playTrack from issuing a second bindService while one is already
	 * outstanding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries, both when
	 * populateContextMenu builds the menu and again when onContextItemSelected handles the choice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flipped on each blinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * track-info loader callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared against
	 * the no_track string to decide whether a title may be overwritten or cleared.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These views are looked up lazily and cached. onStop nulls seekBar and titleView so the next
	 * refresh looks them up again instead of reusing stale references.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int displayRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshList or onServiceConnected consumes it once, whichever runs with both a playlist and
	 * a bound service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, whose action view is expanded to act as a progress indicator. It is
	 * null until the menu exists, and also when the menu drops the refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
	 * can replay it. It is also carried across recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It becomes true when the track resources
	 * describe an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Content view of track-info dialog 2. onSaveInstanceState reads its scroll position from
	 * here.
	 */
	private View trackInfoView;
	
	// Activity state
	private boolean retainingInstance;
	/**
	 * Contents of track-info dialog 2. fillTrackInfo writes them, onSaveInstanceState and onCreate
	 * carry them across recreation, and onPrepareDialog copies them into the views.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info dialog 3 is looking up. It is saved as the "GettingTrackInfo"
	 * parcelable, so a restored activity knows a lookup was in progress.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL equal to this value is not queried again for metadata; see isNewHtml. volatile
	 * makes a write from another thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	
	// Tasks
	TrackInfoTask trackInfoLoader;
	private AudioCache serviceTask;

	/**
	 * Builds share text as "title (artist, album, year)", leaving out empty parts and their
	 * commas, then appends the URL for streams, and wraps the result in the listening_to string.
	 * Example: title "Song", empty artist, album "A", year "1999" gives "Song (A, 1999)". With no
	 * title the URL alone is used; a null item, or one with neither title nor URL, wraps an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// A stream's URL is appended after a space so that the shared text points at where
				// it can be heard.
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				description = title;
			} else {
				String uriString = item.url;
				if (uriString != null && uriString.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Stores the request first, because the dialog callbacks and onRequestPermissionsResult read
	 * the pending fields later rather than these arguments. Without storage permission it asks for
	 * it, showing a rationale dialog first when the system advises one. With permission granted it
	 * maps codes 1, 2 and 3 to RingtoneManager types, goes straight to setRingtoneFromItem and
	 * clears the pending request.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Cancel button reaches this same listener with BUTTON_NEGATIVE, so it
						// falls into default and drops the request just as a back press does
						// through the cancel listener.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio71853.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// With no rationale to show it asks at once; the answer comes back through
				// onRequestPermissionsResult, which uses the stored pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes other than 1 to 3 do nothing here, but the pending request is still
			// cleared.
			switch (requestCode) {
				case 1: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Supplies the label used in the error toasts. Any type other than the three RingtoneManager
	 * constants throws, so callers must pass only those.
	 */
	private String getRingtoneTypeName(int type) {
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringResId);
	}

	/**
	 * Both buttons share confirmListener, which tells them apart by the which argument, and a back
	 * press goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * popupColor -1 means no swatch colour, so the primary text colour of the toolbar_theme
	 * attribute is used. If that attribute does not resolve (0), activeColor keeps its previous
	 * value. Transport buttons and time labels get activeColor; the shuffle and repeat indicators
	 * get inactiveColor until updateModeIcons recolours them for the current mode.
	 */
	private void applyTheme(int popupColor) {
		int primaryColor;
		if (popupColor != -1) {
			primaryColor = popupColor;
			activeColor = popupColor;
		} else {
			primaryColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryColor != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, primaryColor));
				activeColor = primaryColor;
			}
		}

		// inactiveColor falls back to activeColor, and is replaced by the theme's secondary text
		// colour when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarStyle), activeColor);
		}
		// Each view is null-checked because the controls come from a ViewStub that may not have
		// inflated, or may lack some of these ids.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * The checks run in order: external storage must be mounted, a playlist must exist, the
	 * position must be valid, the track must not be a live stream, and a ringtone (not a
	 * notification or alarm) needs telephony. Only when all pass are the item, the playlist folder
	 * and the type handed to SetRingtoneService. Each failure shows its own toast and returns.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.hasIndex(position)) {
				item = playlist.get(position);
			}
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and caches it. A missing view is tolerated, and is retried on the
	 * next call.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity playlist's cursor, then takes the item from the adapter, so recyclerView
	 * and its adapter must already be set. Only when both the item and the service exist does it
	 * hand the playlist to the service and start it with the play action and TRACK_INDEX.
	 * play-on-load is switched off because this intent already names the track to play.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// Set the target playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			
			// Start playback service
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			
			// Clear the cached title view
			titleView = null;
			// Clearing titleView above makes refreshPlaybackUi write the service's track title.
			// When unbound, the bind's onServiceConnected performs that refresh instead.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * From API 23, writing system settings such as the ringtone needs a user grant, which
	 * Settings.System.canWrite reports. Older versions grant it at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present, so only a device reporting
	 * PHONE_TYPE_NONE is treated as unable to take a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum age through. Callers
	 * pass 86400000 ms (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.elrebex.online13.Audio71853.PlaylistManager.action.LOAD", null, this, Audio71853_PlaylistManager.class);
		loadIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71853_playlist.json");
		loadIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu can show the progress once the item is there.
	 */
	private void showRefreshProgress() {
		boolean start = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}
		startProgressWhenReady = start;
	}

	/**
	 * Also clears the deferred request, so a menu created later does not show a finished refresh
	 * as still running.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop drops the cached one. The controls are
	 * live only when the service is bound and playing this activity's playlist; otherwise
	 * everything resets to a disabled bar, 0:00 times and the no_track title.
	 */
	private void refreshPlaybackUi() {
		// Seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Player state
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The service title is written only when no title view is cached or the status
					// still reads no_track, so a now-playing text pushed by broadcast is not
					// replaced by a plain track title.
					if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					String currentText = null;
					// A position of -1 means the service has none yet, so the bar and label show
					// zero.
					if (position != -1) {
						seekBar.setProgress(position);
						currentText = getTimeLabel(position);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTime(currentText);
					currentText = null;
					int duration = audioService.getDuration();
					if (duration != -1) {
						currentText = getTimeLabel(duration);
					} else {
						currentText = "0:00";
					}
					setTotalTime(currentText);
					// The progress loop starts after one second and reschedules itself while
					// playback continues; see progressUpdater.
					if (audioService.isPlaying()) {
						// Resume playback timer
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Clear progress bar
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still plays this list;
						// otherwise the label simply follows the thumb. Programmatic setProgress
						// calls arrive with fromUser false and are ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String currentText = getTimeLabel(progress);
								setCurrentTime(currentText);
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Despite its name this stops the blink timer and leaves the time visible, because
				// nothing is paused.
				startBlinking();
				
				// Tell the list to redraw
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getTimeLabel(int position) {
		return TimeFormatter.format(position);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still reaches
	 * onSaveInstanceState and the title comparisons.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The playlist travels through the manager's static slot rather than the intent, so
	 * setCurrentPlaylist has to run before startService.
	 */
	private void savePlaylist() {
		// Set playlist to save
		Intent saveIntent = new Intent("com.elrebex.online13.Audio71853.PlaylistManager.action.SAVE", null, this, Audio71853_PlaylistManager.class);
		saveIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71853_playlist.json");
		Audio71853_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops the blink timer and forces the time label visible. It is used for the preparing,
	 * playing and stopped states, where the time should stay steady.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink timer. It is used while paused, so the flashing time shows that playback is
	 * suspended.
	 */
	private void blinkCurrentTime() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Publishes an empty AUTOMATIC playlist carrying the current shuffle and repeat modes as the
	 * manager's current playlist. It then passes the resource arrays of track files, titles,
	 * descriptions and types for the manager to fill it from. SAVE_AFTER_EXPANDING asks for the
	 * result to be written to the same JSON file that loadPlaylist reads. The answer is
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both hide the progress started here.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.elrebex.online13.Audio71853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71853_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio71853/playlist_497626_529499_71853";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// Uses the same key, type and id as the list built directly in onCreate.
		expander.id = getClass().getName();
		Audio71853_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71853_track_files);
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71853_track_titles);
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71853_track_descriptions);
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71853_track_types);
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71853_playlist.json");
		serviceIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once, with this activity as its click and menu listener, and afterwards
	 * only swaps the playlist into it. It then restores the scroll position that savePlaybackState
	 * stored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71853));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sharedPreferences;
		
		sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Auto-play needs both the playlist and the service. It starts only when the service is
		// stopped, or paused on a different playlist, so a track already running on this list is
		// not restarted. The request is consumed even when it does not play.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playCurrentlySelected = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playCurrentlySelected)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				int position = 0;
				boolean playCurrentlySelected = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playCurrentlySelected)) {
					playTrack(position);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, while the list position uses the
	 * activity-private getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elrebex.online13.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and valueOf throws for a name that is not a
	 * ShuffleMode. The playlist, service and SEQUENTIAL fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Mirrors getShuffleMode: it defaults to OFF, throws for an unknown stored name, and falls
	 * back to the playlist, then the service, then OFF only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, which is -1 for an empty or unlaid list and is then
	 * stored as 0. The playback state and current track are stored only when a playlist exists.
	 * commit writes synchronously, so the values are on disk before the activity goes further.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		
		// List position
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == -1) {
        	listPosition = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
		        editor.putInt("listIndex", listPosition);
		        if (playlist != null) {
	        		editor.putString("playerState", playlist.playbackState.name());
	        		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        }
		        editor.commit();
	        }
        }
	}

	
	/**
	 * Applies the mode to the activity's playlist and shuffles it, then applies it to the
	 * service's playlist. The service list is reshuffled only when it does not contain all of the
	 * activity's tracks, so a service holding the same list is not shuffled a second time. The
	 * mode is persisted, and a toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.containsAll(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Only SHUFFLE keeps the current drawable and takes activeColor. Every other mode resets the
	 * icon and takes inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service takes the mode through its setter and the playlist through its field.
	 * Preferences are written so getRepeatMode returns it next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, so the OFF, ALL_TRACKS and default branches have
	 * to restore the plain repeat drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reuses one Toast, so rapid mode toggles replace the message instead of queuing one toast
	 * after another.
	 */
	private void showToast(String message) {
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
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * request code 50. onActivityResult checks the grant and continues to the storage-permission
	 * step. Any other button, or a back press, drops the request.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Gates most player UI: the service is shared, so its state applies to this screen only while
	 * it plays a playlist that matches this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A null URL counts as not new, so it is never queried.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * the playlist it plays is this one.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentList = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist yet in the service, the new list is simply handed over below.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// A service list that matches neither the old nor the new list belongs to another
				// screen, so it is left alone.
				if (!servicePlaylist.isSameList(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if that slot still holds the item being
					// played. Otherwise the playing item is searched for in the new list, first as
					// an item and then by URL. Example: the item sits at index 3 in the old list
					// and at 4 in the new one, so the new list's cursor becomes 4; if it is not
					// found, the cursor is left unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.hasIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's current playback state before the service
				// is switched to it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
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
			if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's static current playlist and overwrite its modes
	 * with the user's saved ones. listWasPlaying is computed before the swap: true when the
	 * service holds no playlist or the old one. LOADED also re-saves, refreshes the player and
	 * blinks when paused; EXPANDED hides the refresh progress. NOT_LOADED falls back to expanding
	 * from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean listWasPlaying = false;
			Playlist.RepeatMode oldRepeatMode;
			Playlist.ShuffleMode oldShuffleMode;
			Playlist managerPlaylist;
			if ("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				listWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();
				managerPlaylist = Audio71853_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Re-saving right after a load writes back the list as adjusted here, with its
					// reapplied modes and synced index.
					savePlaylist();
					
					// listWasPlaying can only be true with a non-null audioService, so this
					// dereference is guarded.
					if (listWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				listWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();
				managerPlaylist = Audio71853_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					
					if (listWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus. Only an expanding
				// error changes the UI, by hiding the refresh progress.
				String statusString = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The service is shared, so every broadcast is ignored unless it concerns this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String newStatusString = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, and a missing or unknown one
				// throws.
				AudioService.PlaybackState newStatus = AudioService.PlaybackState.valueOf(newStatusString);
				switch (newStatus) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// Pause shows as soon as preparation begins, and the time is zeroed for
						// the new track.
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String currentText = "0:00";
						setCurrentTime(currentText);
						break;
					}
					case Playing: {
						// A full refresh reloads the duration and restarts the one-second progress
						// loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						startBlinking();
						// A stopped player blanks the title, unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// Tell the list to redraw
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					// Update progress bar
					seekBar.setProgress(position);
					// Update clock
					String currentText = getTimeLabel(position);
					setCurrentTime(currentText);
				}
			} else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentTrackName = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. A stopped player blanks the title instead, matching
				// the Stopped branch above.
				if (currentTrackName == null || currentTrackName.length() == 0) {
					currentTrackName = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					currentTrackName = "";
				}
				setTrackTitle(currentTrackName);
			} else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
				// A service error replaces the title with its message, and is ignored when the
				// message is null.
				String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71853_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared static helper, passing the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		boolean parentReachable;
		
		parentReachable = activityHelper.isReachable(this, "material");
		
		return parentReachable;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. Once the grant exists, the stored
		// ringtone request moves on to the storage-permission step, which stores it again.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Set the target playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackId);
					serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71853");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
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

	/**
	 * Everything needed to rebuild the track-info dialogs and the refresh state goes into the
	 * bundle. The scroll offset is written only while dialog 2 is showing, and onCreate reads it
	 * with a default of 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag records that this instance is being kept across a configuration change; onPause
		// clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Forces the share item into the action bar, or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and any progress requested before the menu existed is replayed
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Share text comes from the service's current track when it has one, otherwise from the
	 * playlist's current item, and as a last resort names the app. Shuffle entries leave handled
	 * false, so the base class also sees them and its result is returned. Repeat entries count as
	 * handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getTrackTitle();
					if (trackName != null
							&& trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(
								R.string.listening_to,
								trackName);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isStream()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrent());
				}
				if (shareText.length() == 0) {
					shareText = getString(
							R.string.listening_to,
							AppNames.getName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71853");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Scrolls the service's current track to the top of the list, but only while the
				// service plays this list and has a current track.
				if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens; OFF is the default repeat entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from handleStoragePermission, and the position is the stored
	 * pendingTrackIndex. The pending request is cleared after every code, including those passed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reload the playlist if necessary and rebuild the list view
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio71853_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Save list position
		savePlaybackState();
		
		// Clear the retaining flag
		retainingInstance = false;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no toolbar colour is available. The text colour goes to applyTheme, where -1
		// selects the theme default.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71853_activity_title);

		// The transport controls come from a ViewStub. Passing -1, the same value as View.NO_ID,
		// to setInflatedId keeps the inflated layout's own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once, so a value that is already set is kept.
		if (themeColor == -1) {
			themeColor = AppNames.getAppNameId(this);
		}
		
		// Restore from saved state
		boolean restoringTrackInfo;
		// A dialog that was showing, or a lookup that was in progress, marks track info as being
		// restored. That restored state picks a maximum age of 0 instead of one day below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
		} else {
			restoringTrackInfo = false;
		}

		// Autoplay if requested
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, an expandable playlist is loaded asynchronously and arrives by
		// broadcast. Otherwise the playlist is built directly from the resource arrays and shown
		// at once.
		if (!Audio71853_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71853_track_types, R.array.Audio71853_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio71853/playlist_497626_529499_71853";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio71853_track_files, R.array.Audio71853_track_titles,
						R.array.Audio71853_track_descriptions, R.array.Audio71853_track_types);
				trackExpander.type = Playlist.PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start works out its own flags, and a restored
			// instance keeps the saved ones. A running expansion shows progress now, and its
			// result arrives once onStart registers the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71853_track_types, R.array.Audio71853_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71853_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set stream for volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 applies the theme default until onToolbarSwatchReady supplies a swatch colour.
		applyTheme(-1);
	}
	
	/**
	 * Id 2 is the track-info dialog and id 3 is the lookup progress dialog. Closing dialog 2 by OK
	 * or back clears showingTrackInfo, so a later save does not reopen it. Cancelling dialog 3
	 * stops the loader and removes the dialog so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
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
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it copies the track-info fields into the views, hiding
	 * each section whose text is empty. For id 3 it starts a new lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
				}
				{
					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
				}
				{
					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the saved offset applies after the dialog has laid out the
							// new text; scrolling earlier would be clamped to the old content
							// height.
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried for metadata unless their URL is marked bad, in which
				// case the dialog opens at once with empty metadata. Local items are read from the
				// bundled assets, and anything else is read from its URL.
				if (item.trackType.isLiveStream()) {
					// Only query a stream that has not already failed
					if (isNewHtml(item.url)) {
						pendingItem = item;
						MetadataTask.AudioListener trackLoaderListener = new Audio71853_StreamInfoListener(this, item);
						MetadataTask loader = new MetadataTask(trackLoaderListener);
						trackInfoLoader = loader;
						loader.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new Audio71853_TrackInfoListener(this, item);
					
					if (item.isLocal()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try {
							String audioPath = item.url;
							String audioFolder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path: folder "music" and URL
							// "a.mp3" give "music/a.mp3", while a null or empty folder leaves
							// "a.mp3".
							String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioPath : audioPath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio71853_TrackInfoFallback(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoLoader = streamTask;
						streamTask.execute(new String[]{item.url});
					}
				}
			} else {
				// With no item to describe, a failure handler is posted and the error is recorded
				// in analytics.
				if (mainHandler != null) {
					mainHandler.post(new Audio71853_TrackInfoFailure(this));
				}
				Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * On connect it records the service and refreshes the player. If the service already holds a
	 * non-empty list matching this one, the activity adopts the service's copy so both share one
	 * cursor and one state. If the service holds no list or an empty one, it is given this one.
	 * Pending auto-play runs after that, because playTrack needs the service. A disconnect only
	 * clears the bound flag.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// Blink the time display if paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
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
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					int position = 0;
					playTrack(position);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it selects "audio_cache.dat", then calls mergeAndDelete with
	 * "Audio71853_cache.dat", and only then starts CacheSyncTask, so the sync runs against the
	 * selected file. A disconnect clears the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71853_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceTask = null;
		}
	};
	/**
	 * Each tick shows or hides the time label according to blinkVisible, then flips it. It does
	 * nothing until the label has been looked up.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});
	/**
	 * Re-posts itself every 1000 ms while the service plays, and stops once playback stops or once
	 * audioService or seekBar is null; onStop nulls seekBar, which ends the loop. A position of -1
	 * is passed to setProgress, which the SeekBar clamps to 0, and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (!(audioService == null || seekBar == null)) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String currentText = getTimeLabel(position);
					setCurrentTime(currentText);
				} else {
					seekBar.setProgress(position);
					String currentText = "0:00";
					setCurrentTime(currentText);
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void hideTrackInfoProgress() {
		trackInfoLoader = null;
		pendingItem = null;
	}

	/**
	 * New track info shows from the top of the dialog.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
	 */
	void resetTrackInfoState() {
		removeDialog(2);
	}

	/**
	 * Non-empty metadata, compared by reference with StreamMetadata.empty(), adds the stream's
	 * current title under the item title after a blank line. It also builds one line each for
	 * status, listeners, peak, maximum and bitrate. Artist, album and year are blanked, so
	 * onPrepareDialog hides those sections; the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (metadata.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners) + newLine +
					getString(
							R.string.metadata_peak_listeners,
							metadata.peakListeners) + newLine +
					getString(
							R.string.metadata_max_listeners,
							metadata.maxListeners) + newLine +
					getString(
							R.string.metadata_bitrate,
							metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * May be called from a loader callback, so the loader state is cleared at once and the dialog
	 * work is posted to the main thread. There the progress dialog is removed, the fields are
	 * filled and the scroll is reset. showingTrackInfo is set before showDialog(2) because
	 * onPrepareDialog fills the views only while it is true.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.trackTrackerEvent(
							"Audio", "Show Track Info", isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Returns "audio_event"; the callers shown here discard the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71853");
	}

	/**
	 * The position is stored as each item's id, and the group id selects the action: Menu.FIRST is
	 * 1, so info is group 6, and ringtone, notification, alarm and share are groups 1 to 4. The
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.hasIndex(position)) {
			AudioItem item = playlist.get(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An id of -1 carries no list position, so the base class handles the item.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Opening dialog 3 with pendingItem set is what starts the lookup, through
		// onPrepareDialog.
		if (groupId == Menu.FIRST + 5) {
			if (playlist != null) {
				AudioItem item2 = playlist.get(position);
				if (item2 != null) {
					item2.trackType.isLiveStream();
					pendingItem = item2;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone, notification and alarm first need the write-settings grant and then
			// storage permission; the two steps chain through the pending request fields.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.get(position);
						if (item2 != null) {
							String shareText = describeItem(item2);
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										AppNames.getName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Downloads the track and plays it afterwards. The PLAY intent carries the index, the
			// playlist id, the manager's action prefix, the title, and a pending intent that
			// reloads the playlist JSON. Each PendingIntent takes a fresh request code from
			// IdGenerator, because PendingIntents with equal intents and the same code would be
			// shared and overwrite each other's extras.
			case 11: {
				if (playlist != null) {
					AudioItem item2 = playlist.get(position);
					if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = item2.title;
						// Playback intent to fire once the download has finished
						Intent intent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", position);
						intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71853_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.elrebex.online13.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio71853_PlaylistManager.createLoadIntent(this, "Audio71853_playlist.json");
						intent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent intentAfterDownloading = PendingIntent.getService(this, requestCode, intent, 0);
						if (intentAfterDownloading != null) {
							// A bound cache service takes the download directly; otherwise the
							// service is started with an intent that carries the same autoplay
							// PendingIntent.
							if (cacheService != null) {
								// Start download using running cache service
								cacheService.download(item2.url, false, true, intentAfterDownloading);
							} else {
								// Start download with service not bound
								Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", intentAfterDownloading);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.sendEvent("Audio", "Play", "Audio71853");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads a cacheable, non-live track without playing it, either through the bound
			// service or by starting it.
			case 12: {
				if (playlist != null) {
					AudioItem item2 = playlist.get(position);
					if (item2 != null && item2.isCacheable() && !item2.trackType.isLiveStream()) {
						if (cacheService != null) {
							// Start download using running cache service
							cacheService.downloadFile(item2.url);
						} else {
							// Start download with service not bound
							Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
							downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one this does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.get(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.url);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71853");
				break;
			}
			// Pause (16) and stop (17) act only while the service plays this list and the position
			// holds a playable track.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewinds the track to 0. The service seeks only when it plays this list, and the
			// cache's stored progress for the URL is reset whenever the cache service is bound.
			// The list redraws only if something was reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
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
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, either through the bound cache service or by starting it
			// with a delete intent.
			case 19: {
				if (playlist != null) {
					AudioItem item2 = playlist.get(position);
					if (item2 != null) {
						if (cacheService != null) {
							// Start removal using running cache service
							cacheService.deleteCachedFile(item2.url);
						} else {
							// Start removal with service not bound
							Intent deleteIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI", item2.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A lookup still running would call back into a finished activity, so it is cancelled
		// here, and the service reference is dropped.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// Binds the playback service with the START action unless a bind already exists or is
		// pending, and binds the cache service unless it is bound. The three receivers are
		// registered with LocalBroadcastManager, so only broadcasts from this app process reach
		// them. A final refresh draws the controls from whatever state is already known.
		super.onStart();

		// Get preferences
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService
		if (!(serviceBound || bindRequested)) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Start listening for intents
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
			IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elrebex.online13.Audio71853.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Register player UI
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * stops the cache sync. It unbinds both services and resets bindRequested so the next onStart
	 * binds again. It unregisters the receivers, drops the cached views and hides refresh
	 * progress.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio71853_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			// Detach from the service
			unbindService(playerConnection);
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Runs off the main thread, reading the playlist and both services. For each cached item
		 * it clears the downloaded flag when storage is unavailable or the file is gone, and
		 * settles a DOWNLOADED state into the flag or resets it to NONE. With the player bound it
		 * also starts QUEUED downloads when caching is allowed and stops PLAYING or STREAMING on
		 * items that are not current. The current item then gets PLAYING, STREAMING or PAUSED; a
		 * stopped player leaves it alone.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isCachingAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// For another screen's playlist the empty item is used, so no row here counts
					// as current.
					AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.get(i);
						if (listItem != null) {
							String uri = listItem.url;
							boolean current = listItem.isSameTrack(playingItem);
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
										cacheService.downloadFile(listItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !current)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && current) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player only the downloaded flags are reconciled: an item whose
					// file checks out is skipped, and every other cached item marks the list as
					// changed.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.get(i);
						if (listItem != null) {
							String uri = listItem.url;
							if (cacheService.isInCache(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
