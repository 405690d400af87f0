/*
 * Runs a playlist screen that plays audio tracks through a bound playback service and shows a
 * scrolling track list, a seek bar, transport buttons and shuffle/repeat indicators. onCreate
 * either builds the playlist straight from resource arrays or asks a playlist-manager service to
 * load or expand it; the manager's answer comes back as a local broadcast, and
 * PlaylistManagerReceiver installs the new list and syncs it into the playback service. onStart
 * binds the playback and cache services and registers three local receivers, and onStop undoes
 * each of these, so every service field is null-checked before use. Context-menu actions set a
 * track as a system sound after permission checks, manage cached downloads, or fetch track info
 * into a dialog.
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
 * The three listener interfaces route control-button clicks to onClick, row taps to onItemClick
 * and row long-presses to populateContextMenu; the choice made in that menu is then handled by
 * onContextItemSelected.
 */
public class Audio71866 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackMenuListener {
	/**
	 * This helper is static, so all instances of the screen share it; isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =  new AndromoActivity.ActivityHelper();
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Default tints for the control icons and texts, used until applyToolbarTheme replaces them
	 * during onCreate.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;


	/**
	 * A row tap plays that row's track; a negative index means no valid row and is ignored before
	 * anything is played or logged.
	 */
	@Override
	public void onItemClick(final int playlistIndex) {
		if (playlistIndex < 0) {
			return;
		}
		playTrack(playlistIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71866");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71866_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Runs once each time the cache service connects. It brings the cache records for this
	 * playlist's URLs back in line with the files on disk and the live playback state, and returns
	 * whether any record changed so that the list can be redrawn.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * The owning screen must be assigned here before execute(), because doInBackground reads
		 * the playlist and both service fields through it.
		 */
		Audio71866 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean itemsChanged = false;
			// Needs both the playlist and a bound cache service; when either is missing the task
			// returns false and the list is not redrawn.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheReadable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isCachingAllowed();
				AudioItem mediaItem;
				// With the playback service bound, the loop also updates play states and starts
				// queued downloads; the else branch further down only reconciles downloaded files.
				if (activity.audioService != null) {
					// When the service is playing some other playlist, the current track is
					// compared against an empty item rather than the service's current track.
					boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeMediaItem = activePlaylist ?
							activity.audioService.getCurrentItem()
							: AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						mediaItem = activity.playlist.get(i);
						if (mediaItem == null) {
							continue;
						}
						String uri = mediaItem.url;
						boolean isActiveItem = mediaItem.isSameTrack(activeMediaItem);
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A record flagged as downloaded whose file is missing, unreadable or
							// unnamed has the flag cleared, so the row no longer shows it as
							// cached.
							if (cacheItem.downloaded) {
								boolean fileExists = cacheReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (!fileExists) {
									activity.audioCacheService.setDownloaded(uri, false);
									itemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued item starts downloading only when caching is allowed, and
							// only for cacheable items that are not live streams.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								boolean isOnline = mediaItem.isCacheable()
										&& !mediaItem.trackType.isLiveStream();
								if (isOnline) {
									activity.audioCacheService.downloadFile(mediaItem.url);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING state left on an item that is not the
								// service's current track of this playlist is changed to STOPPED.
								if (!activePlaylist || !isActiveItem) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}
						}
						// The active track takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state the loop moves on
						// and leaves the record as it is.
						if (activePlaylist && isActiveItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(uri, state);
							itemsChanged = true;
						}
					}
				} else {
					// Without the playback service, only the downloaded flag and the DOWNLOADED
					// state are reconciled. Items with other states, or whose file is still
					// present, take the continue paths and are not counted as changes.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						mediaItem = activity.playlist.get(i);
						if (mediaItem == null) {
							continue;
						}
						String uri = mediaItem.url;
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = cacheReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheReadable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								if (fileExists) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							itemsChanged = true;
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result decides whether onPostExecute redraws the list.
			return new Boolean(itemsChanged);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onStop cancels the task, so a task that finishes after the screen has stopped does
			// not touch the adapter.
			if (!this.isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter;
					adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

	};

	/**
	 * Holds the request code (1, 2 or 3) and the track index of a pending set-as-sound request
	 * while a permission dialog or the settings screen is open; -1 in both means no request is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackType = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType podcastMode = PlayerType.STREAM;
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private String statusText;
	/**
	 * serviceBound is true between onServiceConnected and onStop. bindPending stops onStart or
	 * playTrack from binding a second time while a bind is in progress; onStop clears it.
	 */
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindPending = false;
	boolean showingTrackInfo;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private CacheRefreshTask cacheRefreshTask;
	private AudioCache cacheHelper;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconVisible = true;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. refreshActionPending
	 * records that an expand began before the menu existed, so onCreateOptionsMenu shows the
	 * progress view when the menu is built.
	 */
	private boolean needRefreshAction;
	private boolean refreshActionPending;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0 to play once the playlist and the service are both ready.
	 * autoPlayTrack is the track index from the AutoPlayTrack intent extra, or -1 when there is
	 * none.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the base class retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private TextView currentTimeView;
	/**
	 * Toggled on every blink tick, so the elapsed-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The view is looked up once and then cached; onStop does not clear this cache, while the
	 * title and seek bar caches are dropped there.
	 */
	private TextView getCurrentTimeView() {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		return currentTimeView;
	}

	private TextView getTotalTimeView() {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		return totalTimeView;
	}

	private void setCurrentTimeText(String text) {
		TextView textView = getCurrentTimeView();
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, because refreshPlaybackUi and
	 * onSaveInstanceState rely on it as the record of what the title shows.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		TextView textView = getTotalTimeView();
		if (textView != null) {
			textView.setText(text);
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, refreshes the indicator,
	 * persists the mode and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when it does not contain every local item. When it
			// holds the same items, for example the same object already shuffled at the line
			// above, a second shuffle is skipped.
			boolean isNewServicePlaylist = playlist == null
					|| !servicePlaylist.containsAll(playlist);
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (isNewServicePlaylist)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// getShuffleMode reads this stored name back, so later screens and menu checkmarks use the
		// mode chosen here.
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * In SHUFFLE mode only the tint changes to the accent colour and the current drawable stays.
	 * Every other mode resets the drawable and uses the plain icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ivShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, then updates the indicator and
	 * persists the mode name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferencesStore();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain icon colour. ONE_TRACK switches to the repeat-one drawable, and
	 * ALL_TRACKS uses the normal repeat drawable with the accent tint applied last.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			switch (repeatMode) {
				case OFF:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ivRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sound-type codes are 1 for ringtone, 2 for notification and 4 for alarm; any other value
	 * throws. Menu request code 3 reaches this method as type 4.
	 */
	private String getAudioTypeName(int audioType) {
		switch (audioType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + audioType);
	}

	/**
	 * Records the pending request first, so the dialog callbacks and onRequestPermissionsResult
	 * can finish it later. Without storage permission it asks for it, showing a rationale dialog
	 * first when the platform says one is needed; with permission it sets the sound at once.
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackType = trackIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			boolean explanationNeeded = ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Only the OK button goes on to request the permission, using the stored code. Cancel,
			// the back key or a tap outside the dialog clears the pending request.
			if (explanationNeeded) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat
												.requestPermissions(
														Audio71866.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackType = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackType = -1;
							}
						});
			} else {
				// The answer arrives in onRequestPermissionsResult under the same request code,
				// and that method maps the code to a sound type.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4, matching
			// onRequestPermissionsResult; any other code does nothing and the pending request is
			// cleared.
			switch (requestCode) {
				case 1:
					setAudioAs(trackIndex, 1);
					break;
				case 2:
					setAudioAs(trackIndex, 2);
					break;
				case 3:
					setAudioAs(trackIndex, 4);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackType = -1;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file afterwards. The answer comes back as a PLAYLIST_EXPANDED broadcast, and the
	 * refresh progress view is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elrebex.online13.Audio71866.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio71866_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio71866/playlist_497626_529499_71866";
		pe.type = Playlist.PlaylistType.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = getClass().getName();
		Playlist playlist = pe.build();
		// The base playlist goes through the manager's static shared slot rather than the intent,
		// so it has to be set before startService.
		Audio71866_PlaylistManager.setSharedPlaylist(playlist);
		int filesResId = R.array.Audio71866_track_files;
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", filesResId);

		int titlesResId = R.array.Audio71866_track_titles;
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

		int descriptionsResId = R.array.Audio71866_track_descriptions;
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsResId);

		int trackTypesResId = R.array.Audio71866_track_types;
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				trackTypesResId);

		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71866_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers an
	 * expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.elrebex.online13.Audio71866.PlaylistManager.action.LOAD",
				null, this, Audio71866_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71866_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Checks each condition in turn and shows a long toast for the first one that fails: external
	 * storage not mounted, no playlist, bad index, live stream, or a ringtone request on a device
	 * without telephony. Only when all pass is the work handed to SetRingtoneService.
	 */
	private void setAudioAs(final int trackIndex, final int ringtoneType) {
		String state = android.os.Environment.getExternalStorageState();
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		if (!storageAvailable) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getAudioTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioItem audioItem = playlist.hasIndex(trackIndex)
					? playlist.get(trackIndex)
					: null;
			if (audioItem != null) {
				boolean isLiveStream = audioItem.trackType.isLiveStream();
				if (isLiveStream) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getAudioTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
							.show();
				} else if (!hasTelephony() && ringtoneType == 1) {
					// Only the ringtone type (1) needs telephony; notification and alarm sounds
					// can still be set without it.
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
				} else {
					// The item, its asset folder and the sound type travel as extras. The service
					// answers with local broadcasts that SetRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs whenever the playback service connects. It refreshes the controls, restarts blinking
	 * for a paused track of this playlist, reconciles the two playlists, and performs any
	 * auto-play that was waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference whose target can be gone, which is why audioService is
			// checked for null below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null) {

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already plays a matching list, the screen adopts the
						// service's own instance, so the adapter and the service share one object
						// and its current index.
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							PlaylistAdapter adapter = (PlaylistAdapter)
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// A service with no playlist, or an empty one, receives this screen's list
						// without starting playback, because playOnLoad is false.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
					}
					// An explicit auto-play track from the intent takes priority over the generic
					// request to play track 0; both flags are cleared so the play happens only
					// once.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at the shared cache file and merges this screen's older per-screen
	 * cache file into it, then starts a fresh CacheRefreshTask.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71866_cache.dat");
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio71866.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHelper = null;
		}

	};

	/**
	 * True only when the service is bound, a local playlist exists, and the service's playlist
	 * matches it. Most control and broadcast handling depends on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isActivePlaylist = audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
		return isActivePlaylist;
	}

	/**
	 * Builds share text. Title "Song" with artist "A" and album "B" gives "Song (A, B)"; a
	 * streamed item also gets its URL appended. Without a title the URL alone is used, and the
	 * result is always passed through the listening_to format string.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String yearTaken = audioItem.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYearTaken = yearTaken != null && yearTaken.length() > 0;
				if (hasArtist || hasAlbum || hasYearTaken) {
					text += " (";
					if (hasArtist) {
						text += artistName;
						if (hasAlbum) {
							text += ", " + albumName;
						}
						if (hasYearTaken) {
							text += ", " + yearTaken;
						}
					} else if (hasAlbum) {
						text += albumName;
						if (hasYearTaken) {
							text += ", " + yearTaken;
						}
					} else if (hasYearTaken) {
						text += yearTaken;
					}
					text += ")";
				}
				if (audioItem.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else {
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					text = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * A missing telephony manager counts as having telephony; otherwise the phone type must be
	 * something other than PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress. When the menu is not built yet the
	 * request is remembered, and onCreateOptionsMenu calls this method again.
	 */
	private void updateRefreshAction() {
		refreshActionPending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			refreshActionPending = true;
		}
	}

	/**
	 * Collapses the progress view when the item exists and always clears any pending request, so a
	 * menu built later will not show progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionPending = false;
	}

	/**
	 * Hands the current playlist to the manager through the static shared slot before starting the
	 * save, the same handoff expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elrebex.online13.Audio71866.PlaylistManager.action.SAVE",
				null, this, Audio71866_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71866_playlist.json");
		Audio71866_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	// Carries the service's current track position over to a freshly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Both callers assign the new list to the playlist field before calling, so this
				// branch runs when the service holds some other list that still matches the new
				// one; a non-matching list returns early and keeps its own playlist.
				if (!servicePlaylist.isSameList(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is trusted only if its entry is the track the
					// service is playing. Otherwise the track is found in the new list by item and
					// then by URL; if the service has no current item, the index is -1.
					if (servicePlaylistIndex == -1
							|| !AudioItem.isSameTrack(servicePlaylist.get(servicePlaylistIndex),
							audioService.getCurrentItem())) {
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null) {
							servicePlaylistIndex = newPlaylist.indexOf(servicePlaylistItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUrl(servicePlaylistItem.url);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.hasIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// The new list records the service's playback state so that onPause's
				// savePlaybackState stores the right state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), which refreshPlaylistView
	 * scrolls back to, along with the playback state and current track index. These go to this
	 * screen's private preferences, not to the named store.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named store shared under one fixed name. It holds the shuffle and repeat modes, unlike
	 * getPreferences, which is private to this screen.
	 */
	private SharedPreferences getPreferencesStore() {
		return getSharedPreferences("com.elrebex.online13.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; valueOf throws on a name that is not a
	 * ShuffleMode constant. The playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPreferencesStore();
		Playlist.ShuffleMode shuffleMode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (shuffleMode == null) {
			shuffleMode = playlist != null
					? playlist.shuffleMode : (audioService != null
					? audioService.getShuffleMode()
					: Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode with REPEAT_MODE, defaulting to OFF, so a missing key always
	 * yields OFF rather than the playlist's own mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPreferencesStore();
		Playlist.RepeatMode repeatMode = prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
		if (repeatMode == null) {
			repeatMode = playlist != null
					? playlist.repeatMode : (audioService != null
					? audioService.getRepeatMode()
					: Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Restores the time text to visible after stopping, so a blink that stopped mid-cycle never
	 * leaves the text hidden. This requires the time view to be cached already.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The runnable flips the elapsed-time visibility on each tick; the Blinker class decides the
	 * tick timing.
	 */
	private Blinker blinkController = new Blinker(
			new Runnable() {

				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkState
										? View.VISIBLE
										: View.INVISIBLE);
						blinkState = !blinkState;
					}
				}
			});
	/**
	 * Updates the seek bar and elapsed time, then reposts itself every 1000 ms for as long as the
	 * service reports playing. When the service returns -1 the text shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Re-reads the seek bar and brings every control in line with the service. When the service is
	 * missing or plays another playlist, everything is reset to "no track" and the list is
	 * redrawn; this path expects recyclerView to exist.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isPlayingCurrentPlaylist()) {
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
				int displayedDuration = audioService.getDuration();
				seekBar.setMax(displayedDuration);
				// The service title is applied only when no real title is shown yet, so a title
				// already received from a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int displayedPosition = audioService.getPosition();
				if (displayedPosition != -1) {
					seekBar.setProgress(displayedPosition);
					setCurrentTimeText(TimeFormatter.format(displayedPosition));
				} else {
					displayedPosition = 0;
					seekBar.setProgress(displayedPosition);
					setCurrentTimeText("0:00");
				}
				String timeString = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					timeString = TimeFormatter.format(duration);
				}
				setTotalTimeText(timeString);
				if (audioService.isPlaying()) {
					// Starts the once-per-second progressUpdater loop, which stops on its own when
					// playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is installed again on each refresh. Only user drags seek, and only when
			// this playlist is the one playing; the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}
					});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running and the
	 * service's playlist is this one, so another screen's playback still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing;
		if (show) {
			show = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Needs recyclerView and its adapter to resolve the row. It gives the service this playlist
	 * without auto-start, then sends the play action carrying the index. If the service is not
	 * bound yet, the same intent is used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem mediaItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (mediaItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view forces setTrackTitle to look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * pendingItem is the track whose info is being fetched; onSaveInstanceState keeps it so a
	 * recreated screen knows a lookup was running. trackInfoTask is the running fetch, cancelled
	 * from the progress dialog or in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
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
	 * Compared against a track URL by isNewTrackInfoHtml and kept across recreation. volatile
	 * makes writes from other threads visible.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Scroll offset of the info dialog, saved in onSaveInstanceState and restored when the dialog
	 * is prepared.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;


	/**
	 * Listens to the playback service's local broadcasts and ignores all of them unless the
	 * service's playlist is this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isActivePlaylist = isPlayingCurrentPlaylist();
			if (!isActivePlaylist) {
				return;
			}
			RecyclerView.Adapter adapter;
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and a zero position, so the
					// controls respond before audio starts.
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
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop a real title is blanked, while the "no track" text is left as it
						// is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:;
				}
				// Every state change redraws all rows so per-row play indicators follow the
				// service.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes "no track". Non-empty text is blanked when the service is
				// stopped and a real title is already shown, so stale stream text does not replace
				// the cleared title.
				String message = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				if (message != null && message.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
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
	 * Receives the playlist manager's replies. Load and expand both install the shared playlist
	 * with the stored repeat and shuffle modes and sync it into the service; a failed load falls
	 * back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist. Playback continues when the service has no list or already
				// matches.
				boolean continuePlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio71866_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					Audio71866.this.playlist = playlist;
					Audio71866.this.playlist.repeatMode = repeatMode;
					Audio71866.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio71866.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back through the manager.
					savePlaylist();
					if (continuePlaying) {
						audioService.setPlaylist(Audio71866.this.playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused
								) {
							startBlinking();
						}
					}
				}
			} else if ("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: rebuild it from the resource arrays, and the expand
				// result arrives here as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean continuePlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio71866_PlaylistManager.getSharedPlaylist();
				if (playlist != null) {
					Audio71866.this.playlist = playlist;
					Audio71866.this.playlist.repeatMode = repeatMode;
					Audio71866.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio71866.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (continuePlaying) {
						audioService.setPlaylist(Audio71866.this.playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh progress always stops
				// once an expand ends.
				hideRefreshAction();
			} else if ("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws on a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING changes anything, hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:;
					}
				}
			}
		}
	}

	/**
	 * A null URL is never new; otherwise the URL is new unless it equals the stored
	 * lastBadTrackInfoHtml.
	 */
	private boolean isNewTrackInfoHtml(String trackInfoHtml) {
		return trackInfoHtml != null && !trackInfoHtml.equals(lastBadTrackInfoHtml);
	}


	/**
	 * Receives fetched metadata, clears the running-lookup state, and on the handler's thread
	 * swaps the progress dialog for the info dialog. The handler is created with the screen, so
	 * the dialog work runs on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			final StreamMetadata metadata1 = metadata;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Without metadata only the item title shows. With a stream title the text
					// becomes the item title, two line separators, then the stream title, and the
					// stream statistics fill the extra section.
					if (metadata1 == null
							|| metadata1 == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = metadata1.getTitle().length() > 0
								? audioItem.title + lineSeparator + lineSeparator + metadata1.getTitle()
								: audioItem.title;
						trackInfoShoutcast = "" + getString(metadata1.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata1.currentListeners, metadata1.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata1.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata1.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, metadata1.bitrate);
					}
					// Artist, album and year are blanked, so the prepared dialog hides those three
					// sections for this item.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					final boolean isNewTrack = isNewTrackInfoHtml(audioItem.url);
					Analytics.trackTrackerEvent("Audio",
							"Show Track Info",
							isNewTrack ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist. It restores
	 * the saved scroll row, then performs any pending auto-play once both a playlist and the
	 * service exist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio71866);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist == null) {
			return;
		}
		if (audioService != null) {
			boolean hasSamePlaylist = false;
			if (autoPlayTrack >= 0) {
				hasSamePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on a different playlist. A pause on this same playlist is left alone.
				if (audioService.isStopped()
						|| audioService.isPaused() && !hasSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				hasSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !hasSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private static boolean enabledByDefault = true;


	/**
	 * Each menu group ID names the action that onContextItemSelected dispatches on, and each item
	 * ID carries the row position. The ringtone entry is added only on devices with telephony.
	 */
	@Override
	final public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.hasIndex(position)) {
			AudioItem mediaItem = playlist.get(position);
			if (mediaItem != null) {
				menu.setHeaderTitle(mediaItem.title);
				menu.add(6, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before Android M the system-settings write permission is granted at install, so the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.M) {
			permissionGranted = Settings.System.canWrite(this);
		}
		return permissionGranted;
	}

	/**
	 * Stores the request, then on OK opens the system screen for changing system settings for this
	 * package with request code 50. onActivityResult resumes the request from there.
	 */
	private void requestSettingsPermission(int requestCode, int trackType) {
		permissionRequestCode = requestCode;
		permissionTrackType = trackType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
								permissionRequestCode = -1;
								permissionTrackType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elrebex.online13"));
								startActivityForResult(intent, 50);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackType = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio71866.this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Dispatches on the group ID set in populateContextMenu, with the item ID as the track index.
	 * An item ID of -1 and unknown groups go to the base class; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean playStarted = false;
		AudioItem mediaItem;

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Showing dialog 3 runs onPrepareDialog, which starts the fetch for pendingItem.
			case 6:
				if (playlist != null) {
					mediaItem = playlist.get(trackIndex);
					if (mediaItem != null) {
						mediaItem.trackType.isLiveStream();
						pendingItem = mediaItem;
						showDialog(3);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String shareMessage = "";
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.get(trackIndex);
						if (sharedItem != null) {
							shareMessage = describeItem(sharedItem);
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 1:
				// Each set-as-sound action first needs the system-settings permission, then the
				// storage permission inside setAudioWithPermission, and each step can pause for
				// user input.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrack(trackIndex);
				playStarted = true;
				break;
			// Pause and stop are sent only when this playlist is the one playing and the index is
			// playable, so another screen's playback is never interrupted.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex);
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent controlIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(controlIntent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex);
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent controlIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(controlIntent);
						}
					}
				}
				break;
			// Rewinds the stored progress for the track to 0, and also the live position when this
			// playlist is playing; the rows are redrawn only if something was reset.
			case 18:
				if (audioService != null) {
					boolean restartWithNewPlaylist = false;
					if (playlist != null) {
						boolean isPlayingThis = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(trackIndex);
						if (isPlayingThis) {
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(trackIndex),
										0);
							}
							restartWithNewPlaylist = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(trackIndex),
										0);
								restartWithNewPlaylist = true;
							}
						}
						if (restartWithNewPlaylist) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					mediaItem = playlist.get(trackIndex);
					if (mediaItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(mediaItem.url);
						} else {
							// Without a bound cache service the delete goes as an intent, which
							// starts the service.
							Intent serviceIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI", mediaItem.url);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					mediaItem = playlist.get(trackIndex);
					if (mediaItem != null) {
						if (mediaItem.isCacheable() &&
								!mediaItem.trackType.isLiveStream()) {
							// Each PendingIntent gets a fresh request code, so the system does not
							// reuse an earlier pending intent that carries a different track.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = mediaItem.title;
							final Intent sourceIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
							sourceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
							sourceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								sourceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							sourceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71866_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								sourceIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
							}
							final Intent loadIntent = Audio71866_PlaylistManager.createLoadIntent(this, "Audio71866_playlist.json");
							// The play intent carries a pending playlist-load intent and the
							// manager's action prefix along with the playlist ID.
							final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							sourceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							// The cache service fires this play intent when the download
							// completes.
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, sourceIntent, 0);
							if (playPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(mediaItem.url,
														false,
														true,
														playPendingIntent);
								} else {
									final Intent serviceIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI", mediaItem.url);
									serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(serviceIntent);
								}
								playStarted = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					mediaItem = playlist.get(trackIndex);
					if (mediaItem != null) {
						if (mediaItem.isCacheable() &&
								!mediaItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(mediaItem.url);
							} else {
								// A download without auto-play, sent by intent when the cache
								// service is not bound.
								Intent serviceIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI", mediaItem.url);
								serviceIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the item does nothing.
				if (playlist != null && audioCacheService != null) {
					mediaItem = playlist.get(trackIndex);
					if (mediaItem != null) {
						audioCacheService.cancelDownload(mediaItem.url);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		if (playStarted) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Audio", "Play", "Audio71866");
		}
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Request code 50 comes back from the system settings screen. Permission is checked again,
		// and when granted the stored request goes on to the storage-permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackType != -1) {
					setAudioWithPermission(permissionRequestCode, permissionTrackType);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 for the stored track index. A denial
	 * or empty result does nothing, and the pending request is always cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(permissionTrackType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(permissionTrackType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(permissionTrackType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned to the toolbar with its icon or removed.
		if (shareIconVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActionPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				handled = true;
				// Scrolls the list to the service's current index when this playlist is playing;
				// otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
				String shareMessage = "";
				// With no service track, the local current item is described. Otherwise the
				// service's title is used, plus the URL for streams, and an empty message falls
				// back to the app name.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentItem = playlist.getCurrent();
							shareMessage = describeItem(currentItem);
						}
					}
				} else {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isStream()) {
							if (shareMessage.length() > 0) {
								shareMessage += " ";
							}
							shareMessage += audioItem.url;
						}
					}
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before the list is rebuilt, so refreshPlaylistView
				// can restore it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71866");
				Analytics.trackTrackerEvent("Audio",
						"Refresh", null);
				break;
			// Shuffle items leave handled false, so the base class also sees them and the return
			// value is what the base class returns.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat items apply only when a playlist is loaded; otherwise the base class handles
			// them.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return handled;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes. A mode other than
	 * ALL_TRACKS or ONE_TRACK checks the repeat-off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subItem = shuffleItem.getSubMenu();
			if (subItem != null) {
				MenuItem checkedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? subItem.findItem(R.id.shuffle_mode_off)
						: subItem.findItem(R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subItem = repeatItem.getSubMenu();
			if (subItem != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}
				MenuItem checkedItem = subItem.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the playback and cache services and registers the local receivers; onStop reverses
	 * each of these. The broadcast manager comes from onCreate, which runs before this.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		podcastMode = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind while an earlier one is still connecting.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.elrebex.online13.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
					AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elrebex.online13.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrebex.online13.Audio71866.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The controls show the reset state until the service connects, and onServiceConnected
		// refreshes them again.
		refreshPlaybackUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, a playlist that was left expanded is expanded again,
		// and a saved one is reloaded if no older than 86400000 ms, which is one day.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio71866_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so it does not report to a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The playlist is saved unless a save is already running.
			if (!Audio71866_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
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
		// Cached views are dropped so they are looked up again after restart; the refresh progress
		// is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Dialog 3 is the indeterminate progress shown during an info fetch. Dialog 2 is the info
	 * dialog, whose content is filled in onPrepareDialog each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3:
				ProgressDialog pDialog = new ProgressDialog(Audio71866.this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the progress cancels the fetch and removes the
								// dialog, but only while a task is running.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				return pDialog;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView =
						factory.inflate(
								R.layout.audio_track_info, null);
				Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(Audio71866.this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				return trackInfoDialog;
			}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Dialog 3 is the progress dialog; preparing it starts the matching fetch. Live
			// streams use MetadataTask, assets use AssetInfoTask, everything else
			// StreamInfoTask.
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					boolean isStreaming = audioItem.trackType.isLiveStream();
					if (isStreaming) {
						// A live stream whose URL equals the stored bad one is not fetched again,
						// and the dialog opens with empty metadata.
						boolean isNewHtml = isNewTrackInfoHtml(audioItem.url);
						if (isNewHtml) {
							pendingItem = audioItem;
							MetadataTask task = new MetadataTask(new Audio71866_StreamInfoListener(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						// pendingItem is set again before the fetch so that a state save during it
						// records the lookup.
						pendingItem = audioItem;
						final AudioItem audioItem1 = audioItem;
						TrackInfoCallback listener = new Audio71866_TrackInfoListener(this, audioItem1);
						if (audioItem1.isLocal()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String url;
								String file = audioItem.url;
								// Asset paths are built as folder/file when the playlist has a
								// non-empty folder, so folder "audio" and file "a.mp3" open
								// "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								url = folder != null && !"".equals(folder)
										? folder + "/" + file
										: file;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio71866_TrackInfoFallback(this, audioItem1));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// With nothing pending, a failure runnable is posted and the error is logged
					// to analytics.
					if (handler != null) {
						handler.post(new Audio71866_TrackInfoFailure(this));
					}
					Analytics.trackTrackerEvent("Audio",
							"Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			case 2: {
				// Filled only while the dialog is meant to be visible. Each section hides its
				// heading, line and text together when its value is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)
							trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title shows the "no title" text instead.
						tv.setText(((trackInfoTitle == null
								|| trackInfoTitle.length() == 0)
								? getString(R.string.track_has_no_title)
								: trackInfoTitle));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View separator = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					separator = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					separator = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					separator = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					separator = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (separator != null) {
							separator.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout, when the restored
								// offset can apply.
								scrollView.post(new Runnable() {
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
						if (separator != null) {
							separator.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated with retained state; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		// The base class calls this to set the layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int i = view.getId();
			// Play sends the playlist's current index, or 0 without a playlist, after giving the
			// service this playlist.
			if (i == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.sendEvent("Audio", "Play", "Audio71866");
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (i == R.id.prev) {
				// Previous and next go to the service when this playlist plays; otherwise they
				// only move the local playlist's cursor and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (i == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap on the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, showing a toast for each mode.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of stacking messages.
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the content ad container once the base class signals a delayed load.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71866_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the ID from its own layout rather than one from
			// the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppNames.getAppNameId(this);
		}
		boolean retainingTrackInfoTask = false;
		// Restores the info-dialog fields, the title and the refresh flags. A saved pendingItem
		// means a lookup was running, which changes the playlist age used below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				retainingTrackInfoTask = true;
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
			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading, an expandable playlist is loaded through it,
		// normally accepting a copy up to a day old and passing 0 when track info was on screen.
		// Other playlists are built from the resource arrays directly.
		if (!Audio71866_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71866_track_types,
					R.array.Audio71866_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxPlaylistAge = 86400000L;
				if (showingTrackInfo || retainingTrackInfoTask) {
					maxPlaylistAge = 0;
				}
				loadPlaylist(maxPlaylistAge);
			} else {
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio71866/playlist_497626_529499_71866";
				Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
						R.array.Audio71866_track_files,
						R.array.Audio71866_track_titles,
						R.array.Audio71866_track_descriptions,
						R.array.Audio71866_track_types);
				trackExpander.type = Playlist.PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();
				Playlist playlist = trackExpander.build();
				this.playlist = playlist;
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading, so its broadcast will install the playlist. Only the
			// refresh flags are computed, on a fresh start, and progress is shown if an expand is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71866_track_types,
						R.array.Audio71866_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71866_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
		// Records the display rotation at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint() {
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * A swatch of -1 means no swatch colour, and the controls keep their background; the text
	 * colour still goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * A text colour of -1 means the primary text colour of the toolbar theme is used when one
	 * resolves. The accent colour tints play, pause, previous, next and the time and title texts,
	 * while the shuffle and repeat indicators use the theme's secondary colour.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			// No explicit color given: derive it from the toolbar theme.
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		iconColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

}
