/*
 * Shows a list of audio tracks with playback controls, and mirrors the state of a bound playback
 * service and a bound cache service. onCreate either builds the playlist straight from resource
 * arrays or asks a playlist manager service to load or expand it. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes all of that and may save the list. The
 * receivers, the service connections and the button handlers all share the same fields: playlist,
 * audioService, cacheService, statusText and the cached views. Shuffle and repeat modes are kept
 * in shared preferences, and the list scroll position is kept in this activity's own preferences.
 * Track info follows the deprecated showDialog flow: a menu choice sets pendingItem, the progress
 * dialog starts a fetch task, and showTrackInfo fills the fields the info dialog displays.
 */
package com.elrebex.online13;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The adapter calls back into onItemClick for taps and into populateContextMenu for long-press
 * menus. The control bar buttons all route to onClick.
 */
public class Audio71874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	//region Dialog IDs

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * These are the IDs passed to the deprecated showDialog and removeDialog calls. onCreateDialog
	 * builds a dialog for each ID, and onPrepareDialog fills it each time it is shown.
	 */
	private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

	//endregion

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Copies AudioService broadcasts into the control bar. It is registered on the local broadcast
	 * manager in onStart and unregistered in onStop, so it only runs while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about a playlist that belongs to another screen are dropped, so these
			// controls never show a track this list does not contain.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state;
				String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// valueOf needs an exact PlaybackState name. A missing or unknown STATE extra
				// throws here instead of being ignored.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// While a track is preparing, the pause button shows, the time label
						// blinks and the position goes back to 0:00 for the new track.
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startBlinking();
						// The title is blanked only when it currently holds a real track name. A
						// "no track" label that is already showing stays in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;

					// Pausing only stops the blinker, and the play button comes back.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
				}
				// The whole list is redrawn after every state change so that the rows can reflect
				// the new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration. TimeFormatter turns it into the
					// label text.
					int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the "no track" string. Non-empty text is replaced by
				// "" while the service is stopped and a real title is on screen, so a stopped
				// player does not bring back a stale name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				// A null message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}

	/**
	 * Handles replies from the playlist manager service. It swaps in a loaded or expanded list,
	 * starts an expansion when nothing could be loaded, and stops the refresh progress when an
	 * expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playUpdatedPlaylist;
			String status;
			String action = intent.getAction();
			if ("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, so the match is tested
				// against the old list. Null service gives false. A service with no list gives
				// true. A matching list gives true. A list from another screen gives false, which
				// leaves that playback alone.
				playUpdatedPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The modes come from preferences before the swap and are copied onto the new
				// list, so a loaded file cannot override the user's current shuffle and repeat
				// choice.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71874_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// mergePlaylist gives the new list to the service and carries over its current
					// index. setupRecycler then rebinds the adapter to the new object and restores
					// the scroll position.
					mergePlaylist(playlist);
					setupRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded list back through the manager. savePlaylist also registers
					// it as the manager's loaded playlist.
					savePlaylist();
					if (playUpdatedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi may have started the blinker, so it is stopped again when
					// this list is paused.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so expandPlaylist asks the manager to build one from
				// the resource arrays and shows the refresh progress.
				expandPlaylist();
			} else if ("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded branch, except that savePlaylist is not called.
				// expandPlaylist already asked the manager for SAVE_AFTER_EXPANDING.
				playUpdatedPlaylist = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71874_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					mergePlaylist(playlist);
					setupRecycler();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playUpdatedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden even when getLoadedPlaylist returned null, so an empty result
				// does not leave the refresh spinner running.
				hideRefreshProgress();
			} else if ("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus badStatus;
				// STATUS must hold a PlaylistStatus name. Save and load errors leave the UI
				// unchanged, and only an expansion error stops the refresh progress.
				status = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
				if (status != null) {
					badStatus = PlaylistStatus.valueOf(status);
					switch (badStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	//region PlaylistItemClickListener members

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored before any playback or analytics happens.
		if (index < 0) {
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71874");
	}

	//endregion

	//region PlaylistContextMenu members
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		// Each added item carries the track index as its item ID and the action as its group ID,
		// and onContextItemSelected reads both back. Nothing is added for an index the playlist
		// does not have.
		if (playlist != null && playlist.hasIndex(index)) {
			AudioItem item = playlist.get(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry needs a real item. A null item still gets the sound and share
				// entries, under a generic header.
				menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on devices with a phone radio, while notification
			// and alarm sounds are offered on any device.
			if (ringtoneAllowed && hasPhoneHardware()) {
				menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	//endregion

	//region Menu item group IDs

	static final int GROUP_RINGTONE = 1;
	/**
	 * onContextItemSelected switches on these group IDs. The menu item's own ID holds the track
	 * index that the action applies to.
	 */
	static final int GROUP_NOTIFICATION = 2;
	static final int GROUP_ALARM = 3;
	static final int GROUP_SHARE = 4;
	static final int GROUP_TRACK_INFO = 6;
	static final int GROUP_PLAY_LATER = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET_POSITION = 18;
	static final int GROUP_DELETE_FILE = 19;

	//endregion

	//region Static members

	private static boolean enableFlag = true;
	/**
	 * Shared by every instance, and read only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	//endregion

	//region Member variables

	private Toast toast = null;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These ARGB colours are used until applyThemeColors replaces them. primaryColor paints the
	 * buttons and text. tintColor is the secondary colour for inactive shuffle and repeat
	 * indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved across recreation and compared with
	 * the "no track" string to tell whether a real title is showing.
	 */
	private String statusText;
	private SeekBar seekBar;
	private boolean serviceBound = false;
	/**
	 * Set when a bind to the player is issued, so onStart does not bind twice while one is
	 * pending. onStop clears it only when it releases a completed binding.
	 */
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheTask cacheTask;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so anything posted to it runs on the UI
	 * thread. Fetch results use it to touch the dialogs safely.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means not looked up yet. onCreate fills it, and the share text uses it to name the app
	 * when there is nothing else to say.
	 */
	int appNameIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Playlist playlist;
	private AudioCache cacheMonitor;
	
	/**
	 * Hold a pending sound request across the permission dialogs and the write-settings screen:
	 * code 1 ringtone, 2 notification, 3 alarm, plus the track index. -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	/**
	 * The content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState
	 * reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * The text the info dialog displays. showTrackInfo fills these fields, and they are saved and
	 * restored with the instance state so the dialog can reappear after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Item whose track info is being fetched, the task fetching it, and the last stream
	// whose status page could not be read.
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	/**
	 * Ends the fetch: a state save after this no longer records one in progress.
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
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * True when the tracks have to be built through the playlist manager. Only then is the list
	 * saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 plays as soon as both the playlist and the service exist. onCreate clears
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The index from the AutoPlayTrack intent extra, where -1 means none. Whichever of
	 * onServiceConnected and setupRecycler first sees both a playlist and the service uses it, and
	 * then it is reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The toolbar refresh action, null until the menu exists or when refresh is removed.
	 * progressWhenReady remembers a progress request made before the item existed.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// audioService can still be null after this, so every step below checks it.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this list without starting playback. A service that
				// already holds a matching list becomes the source of truth: the activity and the
				// adapter switch to its instance, along with its current index and state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// The pending auto-play runs here or in setupRecycler, whichever sees both parts
				// first. Clearing the flags makes it run only once.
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
			// The indicators are refreshed even without a playlist, because the modes come from
			// preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Both cache files are settled before the check task starts, so the task reads the
			// file selected here.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71874_cache.dat");

			cacheTask = new AudioCacheTask();
			cacheTask.activity = Audio71874.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * A background pass that reconciles each playlist URL's cache record with the files on storage
	 * and with the player's state. It also starts queued downloads and reports whether any record
	 * changed.
	 */
	final class AudioCacheTask extends AsyncTask
	{
		/**
		 * Set before execute. The background thread reads this activity's playlist and services
		 * directly through this reference.
		 */
		Audio71874 activity;

		@Override
		protected final Object doInBackground(Object[] ignored)
		{
			boolean dirty = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isCachingAllowed();
				if (activity.audioService != null) {
					// Rows are compared with the service's current item only when this list is the
					// one playing.
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					dirty = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.url;
							boolean currentlyPlaying = item.isSameTrack(currentItem);
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, loses the flag. A record in DOWNLOADED state
								// without the flag gets the flag if the file exists, and otherwise
								// falls back to NONE. Either change marks the result dirty.
								if (cacheItem.downloaded) {
									boolean fileExists = (storageAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName));
									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
										dirty = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (storageAvailable &&
												activity.isCachedFileAvailable(cacheItem.fileName));
										if (fileExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when downloadAllowed is true, and
								// only for remote items that are not live streams. A live stream
								// has no end, so it cannot be fetched as a file.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else {
									// A row still marked PLAYING or STREAMING that is not the
									// track now playing is set to STOPPED, which clears state left
									// over from earlier playback.
									if ((cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) &&
											(!isPlayingThisPlaylist || !currentlyPlaying)) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The record of the playing row follows the service: STREAMING or
							// PLAYING while it plays, PAUSED when it is paused. A stopped service
							// leaves the record unchanged here.
							if (isPlayingThisPlaylist && currentlyPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										dirty = true;
									}
								}
							}
						}
					}
				} else {
					// Without a player, only the file checks run. Queued downloads and play states
					// are left alone.
					int count = activity.playlist.size();
					dirty = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileExists = (storageAvailable &&
											activity.isCachedFileAvailable(cacheItem.fileName));
									if (!fileExists) {
										activity.cacheService.setDownloaded(url, false);
										dirty = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = (storageAvailable &&
												activity.isCachedFileAvailable(cacheItem.fileName));
										if (fileExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// False when there was no playlist or no cache service, so nothing gets redrawn.
			return new Boolean(dirty);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object resultObj)
		{
			// Runs on the UI thread. A cancelled task (onStop cancels it) or an unchanged cache
			// skips the redraw.
			Boolean dirty = (Boolean) resultObj;
			if (!isCancelled() && dirty) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible. startBlinking starts
	 * the blinker, and it is stopped when playback pauses.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while playing, so the loop
	 * ends on pause or stop. A position of -1 means none: the bar receives -1 and the label shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//endregion

	//region Protected and internal methods (required)

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
	{
		// -1 means the swatch has no toolbar colour, so the control bar keeps its background. A
		// tintColor of -1 makes applyThemeColors fall back to the toolbar theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(tintColor);
	}

	private int toolbarColor;
	
	//endregion
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71874_activity_title);

		// Inflate the music controls from their ViewStub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID, the inflated root keeps the ID from its own layout instead of taking the
		// stub's ID.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
		// visibility. Every control sends its clicks to onClick.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appNameIndex == -1) {
			appNameIndex = AppNames.getAppNameId(this);
		}

		boolean restoreToTrackInfo = false;
		// A fetch still pending at save time (GettingTrackInfo) also counts as showing track info.
		// That makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			restoreToTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreToTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreToTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title goes back on screen before any broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not busy, a new load or build begins. When it is busy, for example
		// after rotation, this instance waits for the manager's broadcasts, and the refresh
		// progress resumes if an expansion is under way.
		if (!Audio71874_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71874_track_types, R.array.Audio71874_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The normal maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
				// 0 is passed while track info is being restored.
				loadPlaylistIfStale(!showingTrackInfo && !restoreToTrackInfo ? 86400000L : 0L);
			} else {
				// Without expansion, the list is built here from the resource arrays with the
				// current modes, and the manager is not involved.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio71874/playlist_497626_529499_71874";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio71874_track_files, R.array.Audio71874_track_titles, R.array.Audio71874_track_descriptions, R.array.Audio71874_track_types);
				playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = this.getClass().getName();
				playlist = playlistExpander.build();
				setupRecycler();
			}
		} else {
			// A fresh launch that joins a running manager job has no saved state, so the flags are
			// derived again. After recreation, the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71874_track_types, R.array.Audio71874_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71874_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad_content_layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad_content_layout);
		
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	//endregion

	//region UI actions

	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// The request is stored first so the rationale dialog and onRequestPermissionsResult can
		// find the track later. If storage permission is already granted, the sound is set at once
		// and the pending state is cleared.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system request waits for the user to confirm. Otherwise
			// the request is made directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the stored request code
								// rather than the argument.
								ActivityCompat.requestPermissions(Audio71874.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
		switch (requestCode) {
			case 1:
				performSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				performSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				performSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void loadPlaylistIfStale(long maxAge)
	{
		// Asks the playlist manager service to load the saved list file. PlaylistManagerReceiver
		// handles the reply broadcasts.
		Intent loadIntent = new Intent("com.elrebex.online13.Audio71874.PlaylistManager.action.LOAD", null, this, Audio71874_PlaylistManager.class);
		loadIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71874_playlist.json");
		loadIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// An empty list with the current modes is registered as the manager's loaded playlist
		// before the service starts. The intent passes only the resource array IDs, the file name
		// and the request to save afterwards. The application context keeps the intent independent
		// of this activity.
		Intent expandIntent = new Intent("com.elrebex.online13.Audio71874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71874_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio71874/playlist_497626_529499_71874";
		playlistExpander.type = Playlist.PlaylistType.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = this.getClass().getName();
		Audio71874_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71874_track_files);
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71874_track_titles);
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71874_track_descriptions);
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71874_track_types);
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71874_playlist.json");
		expandIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	private static String analyticsEventName()
	{
		String className = "Audio";
		// "Audio".toLowerCase() + "_event" gives "audio_event".
		return className.toLowerCase() + "_event";
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service and the list both exist and Playlist.matches accepts the
		// service's list.
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A null or empty name counts as missing. The cache service turns the bare file name into
		// a full path.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	private void applyThemeColors(int toolbarIconColor)
	{
		
		// -1 takes the primary text colour from the toolbar theme, or keeps the current one if
		// there is no theme. Any other value is used as it is.
		if (toolbarIconColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		} else {
			primaryColor = toolbarIconColor;
		}
		tintColor = primaryColor;

		// The secondary colour is derived from the primary one and applies only to the shuffle and
		// repeat indicators.
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

	/**
	 * Gives newPlaylist to the service while keeping the place in playback. A service list that
	 * does not match is left alone. A matching but different instance passes its current track on
	 * to the new list, along with the playback state.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			if (!servicePlaylist.isSameList(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int currentTrack = servicePlaylist.getCurrentIndex();
				// Example: the service index is 3, but entry 3 is no longer the current item. The
				// item is searched in the new list by identity, then by URL. If it is found at 5,
				// 5 becomes current. If not, -1 fails hasIndex and the index is left unchanged.
				if (currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.get(currentTrack), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentTrack = newPlaylist.indexOf(currentItem);
						if (currentTrack == -1) {
							currentTrack = newPlaylist.indexOfUrl(currentItem.url);
						}
					} else {
						currentTrack = -1;
					}
				}
				if (newPlaylist.hasIndex(currentTrack)) {
					newPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The state is copied so that code reading the list sees the service's playback state.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private boolean canWriteSettings() {
		// Before API 23, WRITE_SETTINGS is granted at install, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending request and asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@SuppressLint("InlinedApi")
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
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The checks run in this order: external storage mounted, a playlist, an item at the index,
	 * not a live stream, and phone hardware (for ringtones only). SetRingtoneService then receives
	 * the item, the playlist folder and the type.
	 */
	private void performSetRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.hasIndex(trackIndex)) {
					item = playlist.get(trackIndex);
				}
				if (item != null) {
					// Live streams cannot be used as ringtones.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneHardware()) {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int type) {
		String which;
		// Accepts only the three RingtoneManager types. Any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				which = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				which = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				which = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return which;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A stream
	 * adds a space and its URL. With no title, the URL alone is used. The result is placed into
	 * the listening_to format string.
	 */
	private String getShareText(AudioItem item)
	{
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum) {
							s = s + ", " + album;
						}
						if (hasYear) {
							s = s + ", " + year;
						}
					} else {
						if (hasAlbum) {
							s = s + album;
							if (hasYear) {
								s = s + ", " + year;
							}
						} else {
							if (hasYear) {
								s = s + year;
							}
						}
					}
					s = s + ")";
				} else {
					s = title;
				}
				if (item.isStream()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					s = item.url;
				} else {
					s = "";
				}
			}
		}
		String listeningTitle = getString(R.string.listening_to, s);
		return listeningTitle;
	}

	private boolean hasPhoneHardware()
	{
		boolean hasPhone;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone hardware. Only PHONE_TYPE_NONE means
		// no phone.
		hasPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasPhone;
	}

	/**
	 * One Toast is reused and its text replaced, so rapid mode changes update a single message.
	 * Empty or null messages are skipped.
	 */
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

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons go to confirmListener, which tells them apart by which. Back or an outside
		// tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Without the menu item yet, the request is kept in progressWhenReady, and onCreateOptionsMenu
	 * replays it.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		progressWhenReady = startWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Clears the fetch state at once. All dialog work is posted to the main handler, so it is safe
	 * to call from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

		infoTask = null;
		pendingItem = null;
		final Handler mainHandler = handler;
		if (mainHandler != null) {
			Runnable postAction = new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					String newLine = System.getProperty("line.separator");
					// Non-empty metadata puts the stream title under the item title and builds a
					// five-line status block. The empty value shows only the item title. Artist,
					// album and year are always blanked.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						trackInfoTitle = (metadata.getTitle().length() > 0 ) ? item.title + newLine + newLine + metadata.getTitle() : item.title;
						trackInfoShoutcast =
								getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.trackTrackerEvent("Audio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			};
			mainHandler.post(postAction);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found yet, so the text survives until the
	 * view exists and across recreation. playTrack and onStop null titleView, which forces a fresh
	 * lookup.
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

	private void setCurrentTime(String text) {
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

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Needs currentTimeView, which setCurrentTime looks up. Before that has run once, nothing
	 * starts.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The pause button shows only when playing is true and this list is the one playing. In every
	 * other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean ourPlaylist = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (ourPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (ourPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the tint colour. SHUFFLE keeps the icon and uses the
	 * primary colour so it looks active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = 0;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the tint colour, while ONE_TRACK and ALL_TRACKS use the primary colour. The SRC_IN
	 * filter after the switch sets the final colour, and ONE_TRACK also swaps to the repeat-one
	 * icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Selects the index on the local list, then plays it through the service. Nothing is sent when
	 * the adapter has no item at that index or there is no service. The play intent carries the
	 * index as TRACK_INDEX.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			item = (AudioItem) playlistAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
				startService(audioIntent);
				titleView = null;
				// audioService can still be set after onServiceDisconnected clears serviceBound.
				// In that case the same intent is also used to bind again.
				if (!serviceBound) {
					bindRequested = true;
					bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The list reaches the manager through its static setter, not through the intent, which
		// carries only the file name.
		Intent saveIntent = new Intent("com.elrebex.online13.Audio71874.PlaylistManager.action.SAVE", null, this, Audio71874_PlaylistManager.class);
		saveIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71874_playlist.json");
		Audio71874_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row (0 when there is none), plus the playback state and
	 * current index when there is a playlist, in this activity's own preferences. setupRecycler
	 * scrolls back to listIndex.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) {
			int listTopIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listTopIndex == RecyclerView.NO_POSITION) {
				listTopIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listTopIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * A named preferences file, unlike getPreferences, so every activity that opens this name sees
	 * the same shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Preferences decide the mode. Because the default is the SEQUENTIAL name, the playlist and
	 * service fallbacks apply only when getPrefs returns null. A stored name outside the enum
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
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
	 * Shuffles the local list, and the service's list only when it is a different instance, so a
	 * shared list is never shuffled twice. The mode is then saved and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean dontShuffle = false;
				if (playlist != null) {
					if (servicePlaylist.isSameList(playlist)) {
						dontShuffle = true;
					}
				}
				if (!dontShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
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
	 * The service is told through its setter and the local list directly. Then the indicator, the
	 * saved preference and the optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list. Example: AutoPlayTrack 2 with
	 * the service stopped plays track 2. If the service is paused on this list, nothing plays; if
	 * it is paused on another list, track 2 plays. A playing service is never overridden.
	 */
	private void setupRecycler()
	{
		if (recycler == null) {
			return;
		}
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71874);
			recycler.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean mustPlay = false;
				boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) {
					mustPlay = true;
				} else {
					if (audioService.isPaused()) {
						mustPlay = !serviceHasPlaylist;
					}
				}
				if (mustPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean mustPlay = false;
					boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped()) {
						mustPlay = true;
					} else {
						if (audioService.isPaused()) {
							mustPlay = !serviceHasPlaylist;
						}
					}
					if (mustPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * The seek bar is looked up every time because onStop nulls it. With no service, or another
	 * list playing, everything resets to the idle "no track" state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The bar maximum is the duration, so positions from the service and the updater
				// map straight onto it.
				seekBar.setMax(audioService.getDuration());
				// The service title replaces only an absent or "no track" title, so error text set
				// by the receiver is kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}
				String time;
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					time = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				if (duration != -1) {
					time = TimeFormatter.format(duration);
				} else {
					time = "0:00";
				}
				setTotalTime(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while this list is playing. Otherwise the
					// drag just moves the time label.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar sb)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar sb)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. Null gives false.
	 */
	private boolean isNewBadHtml(String html) {
		boolean is = (html != null && !html.equals(lastBadHtml));
		return is;
	}

	//endregion

	//region Android UI events and messages

	@Override
	protected void onStart()
	{
		// Runs each time the activity becomes visible: it binds both services and registers the
		// three receivers. Receivers are created only when null, and onStop releases all of them.
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The binding intent carries the START action and player type 0. The connection's
			// onServiceConnected finishes the setup.
			Intent audioIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elrebex.online13.Audio71874.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Runs before the binding completes, so it shows the idle state until onServiceConnected
		// refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves only manager-built lists, and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio71874_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The cache task reads cacheService, so it is cancelled before that service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running fetch so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The scroll position and current track are stored each time the activity pauses.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only manager-built lists are checked. EXPANDED starts a fresh expansion, SAVED starts a
		// load with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio71874_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending fetch is saved so onCreate can restore the info flow.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is written and the restore defaults to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestRingtonePermission. The track comes from the stored index,
		// and the pending state is cleared even when permission was denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					performSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 matches requestWriteSettingsPermission. Once the setting is granted, the flow
		// continues with the storage permission step for the stored request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//region Event handlers

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Play always pushes this list to the service and plays its current index (0 without a
			// list), which moves the service away from any other list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				audioIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				startService(audioIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71874");
			}
		} else {
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				} else {
					if (id == R.id.prev) {
						// When this list is not the one playing, previous and next only move the
						// local selection and redraw.
						if (isPlayingThisPlaylist()) {
							Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
							startService(audioIntent);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recycler.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(audioIntent);
							} else {
								if (playlist != null) {
									playlist.advance(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recycler.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.indicator_shuffle) {
								// Toggles between the two modes, and each choice shows its own
								// toast.
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								} else {
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							} else {
								if (id == R.id.indicator_repeat) {
									Playlist.RepeatMode repeatMode = getRepeatMode();
									// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
									switch (repeatMode) {
										case OFF:
											repeatMode = Playlist.RepeatMode.ONE_TRACK;
											String message = getString(R.string.repeating_current_song);
											setRepeatMode(repeatMode, message);
											break;

										case ONE_TRACK:
											repeatMode = Playlist.RepeatMode.ALL_TRACKS;
											message = getString(R.string.repeating_all_songs);
											setRepeatMode(repeatMode, message);
											break;

										case ALL_TRACKS:
											repeatMode = Playlist.RepeatMode.OFF;
											message = getString(R.string.repeat_is_off);
											setRepeatMode(repeatMode, message);
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that leave handled false are also passed to the superclass.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track) {
			// Scrolls to the service's current index, since that list is the one playing.
			if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// The scroll position is saved before the list is rebuilt, so setupRecycler can return
			// to it.
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Audio", "Refresh", "Audio71874");
			Analytics.trackTrackerEvent("Audio", "Refresh", null);
			handled = true;
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (itemId == R.id.share) {
			// When the service has a track, the text comes from its title and stream URL.
			// Otherwise it comes from the local current item. An empty result falls back to the
			// app name.
			String thisel = "";
			if (audioService != null && audioService.hasTrack()) {
				String thistr = audioService.getTrackTitle();
				if (thistr != null && thistr.length() > 0 && !thistr.equals(getString(R.string.no_track))) {
					thisel = getString(R.string.listening_to, thistr);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (thisel.length() > 0) {
						thisel += " ";
					}
					thisel += currentItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					thisel = getShareText(playlist.getCurrent());
				}
			}
			if (thisel.length() == 0) {
				thisel = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, thisel);
			startActivity(shareIntent);
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			handled = true;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index. An ID of -1 goes to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		switch (item.getGroupId()) {
			// Each sound action first checks WRITE_SETTINGS. Without it, the user is sent to the
			// settings screen, and onActivityResult resumes with the storage permission.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;

			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;

			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			case GROUP_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.get(itemId);
						if (audioItem != null) {
							String thisel = getShareText(audioItem);
							if (thisel.length() == 0) {
								thisel = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, thisel);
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
				return true;

			case GROUP_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.get(itemId);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// Only records the item and shows the progress dialog. onPrepareDialog
						// starts the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					}
				}
				return true;

			// Builds a PendingIntent that plays this track index on this playlist and carries a
			// second PendingIntent that reloads the saved list. The cache service receives it with
			// the download. Each PendingIntent gets a fresh request code from IdGenerator, so
			// neither replaces an earlier one.
			case GROUP_PLAY_LATER:
				if (playlist != null) {
					audioItem = playlist.get(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						int pendingIntentId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent actionIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", itemId);
						actionIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							actionIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						actionIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71874_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							actionIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
						}
						Intent loadIntent = Audio71874_PlaylistManager.createLoadIntent(this, "Audio71874_playlist.json");
						actionIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, actionIntent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								// Without a bound cache service, the same request goes out as a
								// service intent with AUTOPLAY set.
								Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.sendEvent("Audio", "Play", "Audio71874");
					}
				}
				return true;

			case GROUP_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.get(itemId);
					// Only cacheable items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					audioItem = playlist.get(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;

			case GROUP_PLAY:
			case GROUP_RESUME:
				playTrack(itemId);
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71874");
				return true;

			case GROUP_PAUSE:
				// Acts only when this list is the service's list and the index is playable, so it
				// never pauses another screen's playback.
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				return true;

			case GROUP_STOP:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				return true;

			case GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					// With this list playing, the service also seeks to 0. Otherwise only the
					// cached progress for that URL resets. Either path redraws the list, and with
					// no cache service nothing changes off the playing list.
					boolean dirty = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(itemId), 0);
						}
						dirty = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUrl(itemId), 0);
						dirty = true;
					}
					if (dirty) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case GROUP_DELETE_FILE:
				if (playlist != null) {
					audioItem = playlist.get(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.elrebex.online13.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// The info dialog wraps a freshly inflated view, and both OK and cancel clear
		// showingTrackInfo so it is not restored. The progress dialog is indeterminate, and
		// cancelling it aborts the fetch.
		Dialog dialog = null;
		
		ProgressDialog progressDialog;
		switch (dialogId)
		{
			
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO_PROGRESS:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling does something only while a task is running.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Runs each time the progress dialog is shown, so each showing starts a new fetch. The
		// result goes to listener objects that hold this activity.
		super.onPrepareDialog(dialogId, dialog);
		
		switch (dialogId) {
			case DIALOG_GET_TRACK_INFO_PROGRESS:
				if (pendingItem != null) {
					final AudioItem protectedCurrentItem = pendingItem;
					// Live streams use MetadataTask, unless their URL equals lastBadHtml; in that
					// case the empty metadata is shown at once.
					if (protectedCurrentItem.trackType.isLiveStream()) {
						if (isNewBadHtml(protectedCurrentItem.url)) {
							pendingItem = protectedCurrentItem;
							MetadataTask streamInfoTask = new MetadataTask(new Audio71874_StreamInfoListener(this, protectedCurrentItem));
							infoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { protectedCurrentItem.url });
						} else {
							showTrackInfo(protectedCurrentItem, StreamMetadata.empty());
						}
					} else {
						pendingItem = protectedCurrentItem;

						TrackInfoCallback listener = new Audio71874_TrackInfoListener(this, protectedCurrentItem);
						if (protectedCurrentItem.isLocal()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							infoTask = assetInfoTask;
							try {
								String itemFilename = protectedCurrentItem.url;
								String itemFolder = playlist != null ? playlist.folder : null;
								if (itemFolder != null && !"".equals(itemFolder)) {
									// Example: folder "music" and URL "a.mp3" open the asset
									// "music/a.mp3".
									itemFilename = itemFolder + "/" + itemFilename;
								}
								AssetFileDescriptor afd = this.getAssets().openFd(itemFilename);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									// The asset could not be opened; show what the item itself provides.
									handler.post(new Audio71874_TrackInfoFallback(this, protectedCurrentItem));
								}
							}
						} else {
							StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { protectedCurrentItem.url });
						}
					}
				} else {
					// With no item to describe, a failure runnable is posted to the main thread.
					if (handler != null) {
						handler.post(new Audio71874_TrackInfoFailure(this));
					}
					Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
				
			case DIALOG_TRACK_INFO:
				// Returns early unless track info is meant to show. Each section appears with its
				// heading and rule only when its text is non-empty.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				View heading;
				View line;
				TextView textView;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Posted so the scroll runs after the view has laid out the new text, and
						// restores the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							Runnable scrollAction = new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollView.post(scrollAction);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When share belongs in the action bar, it is forced visible with its icon. Otherwise it
		// is removed. The refresh item is kept only when needRefreshAction is set, and any pending
		// progress is then replayed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					MenuItem share = shareAction;
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the saved modes. Repeat starts from OFF's item,
		// which is used for any mode not listed.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				MenuItem item = sub.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = sub.findItem(repeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//endregion
}
