/*
 * Runs a screen that lists a playlist of audio tracks and controls playback. It binds to a
 * playback service and a cache service in onStart, releases both in onStop, and listens for local
 * broadcasts from the playback service and from the playlist manager service. The playlist is
 * loaded or expanded by starting the playlist manager. Its PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast supplies a new Playlist, which goes into the adapter and, through syncServicePlaylist,
 * into the playback service. The fields playlist, audioService and statusText are shared by most
 * methods, and isOurPlaylistActive decides whether service events and transport buttons apply to
 * this screen. Shuffle and repeat modes are stored in preferences and copied onto the playlist,
 * the service and the indicator icons. A per-track context menu leads to ringtone setting behind
 * two permission steps, sharing, cache downloads, and a track info dialog filled by background
 * tasks.
 */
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

public class Audio71867 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it from AppNames, and
	 * both share paths use it to name the app when no track text is available.
	 */
	int appIndex = -1;
	/**
	 * Ringtone kind (one of the MENU_ITEM_*_GROUP values) and track index kept across a permission
	 * round trip; -1 means nothing is pending, and the dialog cancel paths and
	 * onRequestPermissionsResult put both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Swatch color from onToolbarSwatchReady, painted as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle. syncControls and the Stopped handling compare it with the
	 * no_track string so that a message such as a playback error is not overwritten by later state
	 * updates; it is also saved and restored with the instance state.
	 */
	private String statusText;

	/**
	 * One Toast reused by showToast, so each new message replaces the text of the same toast
	 * object instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Tint for the transport icons, the time and title text, and the indicators in their on state;
	 * applyToolbarTheme replaces both defaults with theme-derived colors.
	 */
	private int activeColor = 0xDFFFFFFF;// white 87%
	private int inactiveColor = 0xDFFFFFFF;// white 87%

	/**
	 * Service instances taken from the binders in the two ServiceConnection callbacks; most
	 * methods check them for null because they are absent until binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private AudioCache serviceTask;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBinding marks a bindService call in flight, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound; onStop clears both flags together.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Created on the thread that constructs the activity. Lookup callbacks post their dialog work
	 * through it so that the work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Phase of the pause blinker: true means the next tick shows the current time view.
	 */
	private boolean blinkOn = false;
	/**
	 * Task started by each cache service connection; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Toggles the current time view on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Flip after each tick so the next run takes the other branch. Blinker.start is
				// called when playback pauses, and resetBlinker stops it and forces the view
				// visible.
				blinkOn = !blinkOn;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Screen rotation recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	private Playlist playlist;
	/**
	 * Playback requested before the service could take it. autoPlayTrack comes from the launching
	 * intent's AutoPlayTrack extra, with -1 for none, and takes precedence over autoPlayPending,
	 * which plays track 0. onServiceConnected and updateAdapter consume and reset both.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the playlist comes from the playlist manager rather than being built straight from
	 * resources; it controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshItem exists only after onCreateOptionsMenu. Until then startRefreshAnimation records
	 * startProgressWhenReady, so the menu callback can start the animation late. needRefreshAction
	 * decides whether the refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info text; it is saved with the instance state and
	 * applied when dialog 2 is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Fields shown by dialog 2. showTrackInfo and the lookup listeners fill them, onPrepareDialog
	 * hides the rows of the empty ones, and they survive recreation through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3) because onPrepareDialog(3)
	 * reads it, and it is saved as the GettingTrackInfo parcelable so that onCreate can tell a
	 * lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background lookup in progress; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask activeTask;

	/**
	 * Ends the lookup: a state save after this no longer records one in progress.
	 */
	void clearTrackInfo() {
		activeTask = null;
		pendingTrackItem = null;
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
	 * URL whose status page was marked unusable; isNotBadHtml compares each live stream URL with
	 * it. The field is volatile, so a write made on another thread is seen by later reads on the
	 * main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 should be showing; the dialog's OK and cancel handlers clear it, and it
	 * is saved with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the share text for one track and formats it into the listening_to resource. With a
	 * title, whichever of artist, album and year are present follow in parentheses, joined by
	 * commas. For example, title Song, artist A and year 1999 with no album give "Song (A, 1999)".
	 * A stream's URL is then appended after a space. Without a title, a non-empty URL is used
	 * alone. With neither, an empty string is formatted into the resource, so callers' length
	 * checks test the resource text, not the bare track text.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String listeningTo = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The nesting below places commas only between parts that exist; for example album
				// plus year alone gives "(Album, 1999)" with no leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title;
					text += " (";

					if (hasArtist) {
						text += artist;

						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							text += album;

							if (hasYear) {
								text += ", " + year;
							}
						}
						else {
							if (hasYear) {
								text += year;
							}
						}
					}

					text += ")";

					listeningTo += text;
				}
				else {
					listeningTo += title;
				}
				// Reached only when a title exists, so the stream URL always follows the title
				// text here.
				if (item.isStream()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += item.url;
				}
			}
			else {
				// Without a title, a non-empty URL becomes the whole text.
				String hack = item.url;
				if (hack != null && hack.length() > 0) {
					listeningTo = item.url;
				}
			}
		}

		return getString(com.elrebex.online13.R.string.listening_to, listeningTo);
	}

	/**
	 * Binding callback. Once the service reference arrives it syncs the controls, resumes the
	 * pause blinker, reconciles the service's playlist with this one, and then runs any auto-play
	 * that was deferred until now.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow allow for
			// get() returning null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Must follow the assignment above, because syncControls reads audioService to decide
			// whether this playlist is active.
			syncControls();

			if (audioService != null && isOurPlaylistActive()) {
				// If there is an active playlist, it should be in paused state.
				// If so, start the blinker.

				AudioService.PlaybackState playbackState = audioService.getState();

				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Attach to the playlist the service is already using.

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// If there's no current list or it's empty, re-use current list.

				if (serviceList == null || serviceList.size() == 0) {
					// An empty or missing service list simply receives this activity's list,
					// starting at index 0 with play-on-load turned off.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				else if (playlist.matches(serviceList)) {
					// When the lists match, the service's instance is adopted, so the activity and
					// the service then share one Playlist object. The adapter is pointed at it
					// too, so current index and state changes made by the service show in the
					// rows.
					playlist = serviceList;// save service list in this activity
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Queue any playback that was requested before the service was bound.

				if (autoPlayTrack >= 0) {
					// Queue specific track if specified.
					playTrack(autoPlayTrack);
					// Cleared after use so a later reconnection does not start the same track
					// again.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Or queue track 0 if no track specified.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are read back from preferences rather than from either playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding callback. It selects the cache file, merges the per-activity file into it, and
	 * then starts a sync task against the selected data, in that order.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71867_cache.dat");
			// A new sync task for each connection. The task reads the activity's fields directly,
			// so its activity field is set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio71867.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Only the cache flag and serviceTask are reset; cacheService keeps its last
			// reference.
			serviceTask = null;
		}
	};

	/**
	 * Runs off the main thread to bring the cache service's records back in line with files on
	 * storage and with the playback service's current track, then repaints the list if any record
	 * changed. It reads the activity's playlist, cacheService and audioService fields directly,
	 * and both loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio71867 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// With storage unavailable, keepCached is false, so each downloaded record found
				// below is treated as missing and cleared.
				boolean keepCached = NetworkState.isStorageAvailable();
				boolean downloadQueued = NetworkState.isCachingAllowed();

				// With the playback service bound, the loop also fixes up playing and paused
				// states; the else branch below only does the file checks.
				if (activity.audioService != null) {
					boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this list is not the one the service plays, the comparison target is
					// AudioItem.empty(), and current then matters only together with active
					// further down.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index += 1) {
						AudioItem item = activity.playlist.get(index);

						if (item != null) {
							String url = item.url;
							boolean current = item.isSameTrack(currentItem);

							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Make sure the cache has not managed to get out-of-sync with the device
								// due to file deletions by the user.

								if (cacheItem.downloaded) {
									// A record flagged downloaded keeps that flag only if its file
									// exists under the cache service's path.
									boolean pinExists = false;

									if (keepCached) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File pinnedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));

											if (pinnedFile.exists()) {
												pinExists = true;
											}
										}
									}
									if (!pinExists) {
										// File claims to be downloaded but it isn't. Make it not be.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If we're not using pinned files, we could still have cached streamed files.

									boolean cacheExists = false;

									if (keepCached) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));

											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}
									if (cacheExists) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										// File claims to be downloaded but it isn't. Make it not be.
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued records start downloading only when caching is allowed;
								// live streams and non-cacheable items stay queued.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									// A record left in PLAYING or STREAMING for a track the
									// service is not playing from this list is moved to STOPPED.
									if (!active || !current) {
										// Item is active but service isn't or current item is different than this one.
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track, when it belongs to this list, gets
							// STREAMING or PLAYING while playing and PAUSED while paused. Other
							// service states leave its record unchanged.
							if (active && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index += 1) {
						AudioItem item = activity.playlist.get(index);

						if (item != null) {
							String url = item.url;

							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Make sure the cache has not managed to get out-of-sync with the device
								// due to file deletions by the user.

								if (cacheItem.downloaded) {
									boolean pinExists = false;

									if (keepCached) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File pinnedFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));

											if (pinnedFile.exists()) {
												pinExists = true;
											}
										}
									}

									if (!pinExists) {
										// File claims to be downloaded but it isn't. Make it not be.
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If we're not using pinned files, we could still have cached streamed files.

									boolean cacheExists = false;

									if (keepCached) {
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));

											if (cacheFile.exists()) {
												cacheExists = true;
											}
										}
									}

									if (cacheExists) {
										activity.cacheService.setDownloaded(url, true);
									}
									else {
										// File claims to be downloaded but it isn't. Make it not be.
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed so that onPostExecute can receive it through the Object result type.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The whole adapter is refreshed because the task does not record which rows changed.
			// A cancelled task skips the refresh even if it changed records.
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * AudioCacheServiceReceiver
	 */

	public class AudioCacheServiceReceiver  extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * SetRingtoneReceiver
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (RINGTONE_SET_ACTION.equals(action)) {

			}
			else if (ERROR_ACTION.equals(action)) {

			}
		}
	}

	/**
	 * PlaylistManagerReceiver
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Loaded and expanded lists replace this activity's playlist, a missing list triggers
			// an expansion, and expansion errors stop the refresh animation.
			String action = intent.getAction();

			if ("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so matches compares with the old list.
				// The result is true when the service is bound and has either no playlist or one
				// matching the old list. With no service list, !(false || false) gives true; with
				// a differing service list, !(false || true) gives false; with no service, the
				// result is false.
				boolean mustSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// Captured before the swap so the new list inherits the current modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio71867_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Run before the adapter update, so the new list already carries the service's
					// current index and playback state when its rows are bound.
					syncServicePlaylist(playlist);

					updateAdapter();

					// Fake a shuffle mode event so the indicator knows what it should be.

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved back right away; the expanded branch below
					// leaves saving to the manager, whose EXPAND intent requests
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (mustSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Re-sync after the swap, because isOurPlaylistActive now compares the service
					// against the new list.
					syncControls();

					if (audioService != null && isOurPlaylistActive()) {
						// If there is an active playlist, it should be in paused state.
						// If so, start the blinker.

						AudioService.PlaybackState playbackState = audioService.getState();

						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist, so expand it.
				expandPlaylist();
			}
			else if ("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the loaded branch, taken against the playlist being replaced.
				boolean mustSync = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio71867_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					// Fake a shuffle mode event so the indicator knows what it should be.

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (mustSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// If we were refreshing, stop now.
				stopRefreshAnimation();
			}
			else if ("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred.
				String status = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The extra holds a PlaylistStatus constant name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only expansion errors have a visible effect here: they end the refresh
					// animation started by expandPlaylist.
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop progress animation
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * AudioServiceReceiver
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isOurPlaylistActive()) {
				// Not the playlist in this activity; ignore action.
				return;
			}

			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				int playerType = intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing already shows the pause button, stops blinking, and zeros the seek
					// bar and current time before any audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayButtons(true);
						resetBlinker();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Looked up again because onStop drops the cached seek bar reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.elrebex.online13.R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayButtons(false);

						resetBlinker();

						// Clears the title unless it already shows no_track. A stopped player
						// therefore shows an empty title rather than the last track or message.
						if (statusText != null && !statusText.equals(getString(com.elrebex.online13.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// syncControls also restarts the one-second progress updates while
						// playing.
						syncControls();
						updatePlayButtons(true);
						resetBlinker();
						break;
					case Paused:
						updatePlayButtons(false);
						// While paused, the current time view blinks until the next Preparing,
						// Playing or Stopped state resets it.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// A state change can alter how any row looks, so every row is rebound.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Same units as the seek bar maximum, which syncControls sets from
					// getDuration, and as TimeFormatter's input.
					int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows no_track. Non-empty text is blanked instead when the
				// service is stopped and the title currently shows something other than no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(com.elrebex.online13.R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(com.elrebex.online13.R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");

				if (message != null) {
					// Because statusText then holds the message, syncControls does not replace it
					// with the service's track title.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runnable for progress update.
	 */

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means the service has no position; it is passed to the bar as is while
					// the text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
	 * playlist built by the expander, with no resources attached here, is registered as the
	 * manager's current list first. The EXPAND intent then carries the resource ids and file name,
	 * and the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71867_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio71867/playlist_497626_529499_71867";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, which the PLAY_DOWNLOADING action later
		// forwards to the service.
		expander.id = getClass().getName();

		Audio71867_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", com.elrebex.online13.R.array.Audio71867_track_files);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", com.elrebex.online13.R.array.Audio71867_track_titles);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elrebex.online13.R.array.Audio71867_track_descriptions);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elrebex.online13.R.array.Audio71867_track_types);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71867_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.checkState();

				// Nothing to reconcile when the service already holds this activity's current
				// list. Otherwise a service list that does not match the new one is left in place,
				// and the method returns without replacing it.
				if (!serviceList.isSameList(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}

					// Locate the service's current track in the new list. The service list's own
					// index is trusted if it still points at the service's current item; otherwise
					// the new list is searched by item, then by URL. For example, if the service
					// list's index 3 no longer holds the playing item, and that item sits at index
					// 5 of the new list, 5 is used.
					int currentTrack = serviceList.getCurrentIndex();

					if (currentTrack == -1 || !AudioItem.isSameTrack(serviceList.get(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					// The hasIndex guard means a -1 result leaves the new list's current index
					// unchanged.
					if (newPlaylist.hasIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copies the service's state so the adapter rows show it.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service has no list, which simply hands over the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Binds the playlist to the RecyclerView, creating the adapter on first use. It then restores
	 * the scroll position that savePlaylistPosition stored and runs any deferred auto-play if the
	 * service is bound.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.OnTrackClickListener)this, (PlaylistAdapter.OnTrackMenuListener)this, playlist, com.elrebex.online13.R.layout.audio_list_row_audio71867));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position.

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			// Read from the activity-private preferences, a different file from the one getPrefs
			// opens for the modes.
			int firstVisible = preferences.getInt(FIRST_VISIBLE_ITEM_KEY, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		if (playlist != null && audioService != null) {
			// A deferred request is honoured only when the service is stopped, or paused on a
			// different list. It is consumed either way, so if the service is already playing when
			// track 2 is requested, nothing plays and the request is dropped.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file used for the scroll position and track state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences come first and default to OFF when nothing is stored, so the playlist and
	 * service fallbacks apply only if getPrefs returns null. valueOf throws if the stored string
	 * is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			String storedMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(storedMode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default stored under
	 * PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			String storedMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; the other modes reset
	 * the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(com.elrebex.online13.R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's list, repaints the indicator,
	 * stores the mode under PLAYLIST_MODE, and toasts the message when one is given. Turning
	 * shuffle on reorders this playlist immediately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when it lacks some of this playlist's items
				// or this activity has no playlist. When both fields refer to the same list, as
				// after onServiceConnected, containsAll holds and the list is not shuffled a
				// second time.
				boolean newList = playlist != null ? !serviceList.containsAll(playlist) : true;

				if (newList) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so a getShuffleMode call right after sees the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(com.elrebex.online13.R.id.indicator_repeat);

		if (indicator != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain
			// repeat drawable and differ only in tint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, com.elrebex.online13.R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(com.elrebex.online13.R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
	 * playlist object. The mode is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();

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

	/**
	 * Shows pause and hides play only when playing is requested and the service runs this
	 * playlist; any other case shows play. The two buttons are never visible together.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean isOurPlaylist = playing && isOurPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.elrebex.online13.R.id.play);
		}

		if (playButton != null) {
			if (isOurPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.elrebex.online13.R.id.pause);
		}

		if (pauseButton != null) {
			if (isOurPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registers the playlist as the manager's current list before starting the SAVE intent; the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71867.PlaylistManager.action.SAVE", null, this, Audio71867_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71867_playlist.json");
		Audio71867_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Below API 23 there is no runtime WRITE_SETTINGS grant, so the result stays true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			// Android Marshmallow-only code

			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE returns false. The
	 * ringtone menu entry and the ringtone type in setRingtone both depend on this.
	 */
	private boolean isCellularDevice()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Second permission step for a ringtone action, after the WRITE_SETTINGS check. With storage
	 * write permission already granted the sound is set at once. Otherwise the permission is
	 * requested, preceded by an OK/cancel explanation when the system asks for a rationale. The
	 * ringtone group doubles as the request code, so onRequestPermissionsResult can map it back to
	 * a RingtoneManager type.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index)
	{
		// Make sure these are set in case we need to request permission.
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission and launch the request.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// If permission granted, rerun operation in onRequestPermissionsResult.
								String[] permissions = new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
								// pendingPermissionType equals ringtoneType here, so the request
								// code matches the one used by the direct request below.
								ActivityCompat.requestPermissions(Audio71867.this, permissions, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Reset pending values as we're not going to continue.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;

							default:
								// Reset pending values as we're not going to continue.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset pending values as we're not going to continue.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(getString(com.elrebex.online13.R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				// Request the permission. Results will be received in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			// We already had the necessary permission.

			switch (ringtoneType) {
				// Maps each menu group to its RingtoneManager type; any other value does nothing.
				case MENU_ITEM_RINGTONE_GROUP:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_NOTIFICATION_GROUP:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_ALARM_GROUP:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset pending values as we're done with them.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissing
	 * the dialog by back press or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelle)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		android.support.v7.app.AlertDialog dialog = builder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelle)
				.create();

		dialog.show();
	}

	/**
	 * First permission step for a ringtone action: explains the need, then opens the system
	 * WRITE_SETTINGS screen for this package. onActivityResult resumes with the pending type and
	 * track.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The result comes back in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Reset pending values as we're not going to continue.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;

					default:
						// Reset pending values as we're not going to continue.
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Reset pending values as we're not going to continue.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(getString(com.elrebex.online13.R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The resultCode is not consulted; permission is checked again with canWriteSettings. On
	 * success the pending action continues into the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			// Returned from settings.

			if (canWriteSettings()) {
				// If we requested permission for a ringtone, set it.

				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				// Reset pending values as we're not going to continue.
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone groups used by setRingtoneWithPermission; any other
	 * code goes to the superclass. The pending values are cleared afterwards in every case,
	 * including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case MENU_ITEM_RINGTONE_GROUP: {
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_ITEM_NOTIFICATION_GROUP: {
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_ITEM_ALARM_GROUP: {
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending values as we're done with them.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and for TYPE_RINGTONE that the device is cellular. Each failure
	 * shows a toast and stops. On success SetRingtoneService receives the item, the playlist
	 * folder and the ringtone type.
	 */
	private void setRingtone(int index, int type)
	{
		boolean canContinue = true;
		final String externalStorageState = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(com.elrebex.online13.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			canContinue = false;
		}

		if (canContinue) {
			if (playlist != null) {
				// An out-of-range index becomes null and leads to the could_not_get_selected_item
				// toast.
				AudioItem item = playlist.hasIndex(index) ? playlist.get(index) : null;

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(com.elrebex.online13.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						canContinue = false;
					}
					else {
						boolean isEnabled = isCellularDevice();

						if (!isEnabled) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, com.elrebex.online13.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								canContinue = false;
							}
						}
					}

					if (canContinue) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, com.elrebex.online13.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The only callers pass the three RingtoneManager types from setRingtone, so the default
	 * branch's exception is not reached from this class.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringResId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = com.elrebex.online13.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = com.elrebex.online13.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = com.elrebex.online13.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons still see the
	 * latest text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(com.elrebex.online13.R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached, because it can be missing early in setup.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(com.elrebex.online13.R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(com.elrebex.online13.R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void showToast(String message)
	{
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
	 * A colorPrimary of -1 means no color was supplied. The active tint then comes from the
	 * toolbar theme's primary text color, and the previous value stays if no theme resolves. The
	 * inactive tint is the theme's secondary text color derived from the active one, or else
	 * equals the active tint. onCreate passes -1, and onToolbarSwatchReady passes the swatch text
	 * color.
	 */
	private void applyToolbarTheme(int colorPrimary)
	{
		if (colorPrimary == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, com.elrebex.online13.R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeResId));
			}
		}
		else {
			this.activeColor = colorPrimary;
		}

		this.inactiveColor = this.activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, com.elrebex.online13.R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId), this.activeColor);
		}

		ImageView play = (ImageView)findViewById(com.elrebex.online13.R.id.play);

		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(com.elrebex.online13.R.id.pause);

		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(com.elrebex.online13.R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(com.elrebex.online13.R.id.time_current);

		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(com.elrebex.online13.R.id.prev);

		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(com.elrebex.online13.R.id.next);

		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorShuffle = (ImageView)findViewById(com.elrebex.online13.R.id.indicator_shuffle);

		// Both indicators start in the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them once the modes are known.
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicatorRepeat = (ImageView)findViewById(com.elrebex.online13.R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)findViewById(com.elrebex.online13.R.id.time_total);

		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Expanding the refresh item's action view is what shows progress. Before the menu exists, the
	 * flag defers this to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared so that a later menu creation does not restart the animation.
		startProgressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row for updateAdapter to restore; -1, meaning no fully
	 * visible row, is saved as 0. The playlist's playback state name and current index are stored
	 * too, so playbackState must not be null.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstSaved = 0;

			if (firstVisible != -1) {
				firstSaved = firstVisible;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(FIRST_VISIBLE_ITEM_KEY, firstSaved);

					if (playlist != null) {
						editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_ITEM_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Nothing happens until the current time view has been looked up; when it has, blinking stops
	 * and the view is left visible.
	 */
	private void resetBlinker()
	{
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.elrebex.online13.R.array.activity_000_classes);
	}

	/**
	 * Returns true if the service is currently using this activity's playlist.
	 */

	private boolean isOurPlaylistActive()
	{
		boolean playing = true;

		if (audioService == null || playlist == null) {
			playing = false;
		}
		else {
			// matches compares this list with the service's list; after onServiceConnected adopts
			// the service's list, the two fields refer to one object.
			playing = playlist.matches(audioService.getPlaylist());
		}

		return playing;
	}

	private static String buildPlayEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns activity type used for analytics.
	 *
	 * @return activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns activity name used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.elrebex.online13.R.string.Audio71867_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Setup order matters. The music controls stub is inflated before its buttons are looked up,
	 * and the RecyclerView and layout manager exist before updateAdapter can run. Saved state is
	 * restored before deciding how old a cached playlist may be. The playlist is then loaded, left
	 * to a manager job already in progress, or built directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.elrebex.online13.R.string.Audio71867_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(com.elrebex.online13.R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(com.elrebex.online13.R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout.
			viewStub.setInflatedId(View.NO_ID);

			View theView = viewStub.inflate();

			if (theView == null) {
				// If not inflated, don't show it.
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(com.elrebex.online13.R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton trackRepeatIndicator = (ImageButton)findViewById(com.elrebex.online13.R.id.indicator_repeat);

		if (trackRepeatIndicator != null) {
			trackRepeatIndicator.setOnClickListener(this);
		}

		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrack = false;

		if (appIndex == -1) {
			appIndex = AppNames.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a track info lookup was under way, which makes the playlist
			// load below accept no cached age.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				showingTrack = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			int scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			trackInfoScrollY = scrollY;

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
			// -1 when the extra is absent; any other value is played once the service and playlist
			// are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Reset here, so auto-play from this launch comes only from an explicit AutoPlayTrack
		// index.
		autoPlayPending = false;

		// If the manager is already loading or expanding, its broadcast will deliver the list.
		// Otherwise a load is started or the list is built now.
		if (!Audio71867_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71867_track_types, R.array.Audio71867_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Zero when a track info dialog or lookup was active; otherwise 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, that is 24 hours, passed to the manager as the maximum
				// age.
				long maxAgeMillis = (showingTrackInfo || showingTrack)? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// If not expandable or downloadable, manually expand playlist.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.key = "Audio71867/playlist_497626_529499_71867";

				expander = expander.withResources(
					this,
					com.elrebex.online13.R.array.Audio71867_track_files,
					com.elrebex.online13.R.array.Audio71867_track_titles,
					com.elrebex.online13.R.array.Audio71867_track_descriptions,
					com.elrebex.online13.R.array.Audio71867_track_types
				);

				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				updateAdapter();
			}
		}
		else {
			// On a fresh start the flags are computed here; after recreation the restored values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71867_track_types, R.array.Audio71867_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71867_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes the tints come from the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * prev and next go through the service only when it runs this playlist; otherwise they just
	 * move this list's current index and repaint the rows. play, when the service is bound, first
	 * hands this playlist to the service and then plays from the list's current index.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				case R.id.prev: {
					if (isOurPlaylistActive()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							return;
						}
					}
					break;
				}
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// The current index may be -1 when the list has no current track; the
						// value is passed on unchanged.
						playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						buildPlayEventKey();
						getActivityTitleForAnalytics();
						Analytics.sendEvent("Audio", "Play", "Audio71867");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case R.id.next: {
					if (isOurPlaylistActive()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							return;
						}
					}

					break;
				}
				case com.elrebex.online13.R.id.indicator_shuffle: {
					// Toggles between the two shuffle modes, with a toast naming the new one.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.elrebex.online13.R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.elrebex.online13.R.string.audio_shuffle_is_off));
					}
					break;
				}
				case com.elrebex.online13.R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();

					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
					// mode.
					switch (repeatMode) {
						case OFF:
							// If repeat is off, make it repeat of same track
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.elrebex.online13.R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// If repeat is one song, make it repeat of all tracks
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.elrebex.online13.R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// If repeating all tracks, turn it off
							setRepeatMode(Playlist.RepeatMode.OFF, getString(com.elrebex.online13.R.string.repeat_is_off));
							break;
						default:
							break;
					}

					break;
				}

				default: {
					break;
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeMills as the
	 * MAX_AGE_MILLISECS extra. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMills)
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71867.PlaylistManager.action.LOAD", null, this, Audio71867_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71867_playlist.json");
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
		startService(intent);
	}

	/**
	 * Dialog 2 is the track info dialog; its view is inflated into trackInfoView and filled in
	 * onPrepareDialog. Dialog 3 is the indeterminate progress shown while info is fetched.
	 * Cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(Audio71867.this).inflate(com.elrebex.online13.R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Cleared so a later state save no longer records an open info dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				return dialogBuilder.create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(com.elrebex.online13.R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each field's heading, divider and text are shown only when the value is
	 * non-empty, and an empty title falls back to track_has_no_title. For dialog 3, preparing the
	 * progress dialog starts the fetch. Live streams whose URL is not lastBadHtml use
	 * MetadataTask, bundled tracks read their asset with AssetInfoTask, and other tracks use
	 * StreamInfoTask; results go to the Audio71867_* listener classes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.title_text);

				if (titleText != null) {
					String titleTextString = trackInfoTitle;

					if (titleTextString == null || titleTextString.length() == 0) {
						titleTextString = getString(com.elrebex.online13.R.string.track_has_no_title);
					}

					titleText.setText(titleTextString);
				}

				View artistHeading = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.artist_heading);
				View artistLine = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				View albumHeading = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.album_heading);
				View albumLine = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				View yearHeading = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.year_heading);
				View yearLine = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				View scHeading = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.shoutcast_heading);
				View scLine = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.shoutcast_line);
				TextView scText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}

					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}

					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}

					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}

					if (scText != null) {
						scText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.description_heading);
				View descriptionLine = (View)trackInfoView.findViewById(com.elrebex.online13.R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(com.elrebex.online13.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted to the view's queue instead of being applied at once, so the
						// scroll happens after the current prepare pass.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.elrebex.online13.R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == 3) {
			final AudioItem target = pendingTrackItem;

			if (target != null) {
				if (target.trackType.isLiveStream()) {
					// Live streams get their info from the stream server's status page.

					if (isNotBadHtml(target.url)) {
						pendingTrackItem = target;

						MetadataTask mediaTask = new MetadataTask(new Audio71867_StreamInfoListener(this, target));
						activeTask = mediaTask;
						mediaTask.execute(new String[] {target.url});
						return;
					}

					// A null URL, or one equal to lastBadHtml, skips the fetch, and the dialog
					// opens without a server status block.
					showTrackInfo(target, StreamMetadata.empty());
					return;
				}

				final AudioItem item = target;

				pendingTrackItem = item;

				final TrackInfoCallback sounderListener = new Audio71867_TrackInfoListener(this, item);

				if (item.isLocal()) {
					// Tracks bundled as assets are read through an AssetFileDescriptor.

					final AssetInfoTask sounderTask = new AssetInfoTask(sounderListener);
					activeTask = sounderTask;

					try {
						String streamAudioURL = item.url;
						String stripPrefix = playlist != null ? playlist.folder : null;
						// The playlist folder prefixes the asset path when it is non-empty; for
						// example folder audio and URL a.mp3 give audio/a.mp3.
						String path = stripPrefix != null && !"".equals(stripPrefix) ? stripPrefix + "/" + streamAudioURL : streamAudioURL;

						AssetFileDescriptor afd = getAssets().openFd(path);

						sounderTask.execute(new AssetFileDescriptor[] {afd});
					} catch (IOException exception) {
						// When the asset cannot be opened, the lookup fields are cleared and a
						// fallback is posted to the handler instead of a task result.
						exception.printStackTrace();
						activeTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio71867_TrackInfoFallback(this, item));
						}
					}
					return;
				}

				final StreamInfoTask sounderTask = new StreamInfoTask(sounderListener);
				activeTask = sounderTask;
				sounderTask.execute(new String[] {item.url});
				return;
			}

			// Reached when no pending item exists: a failure runnable is posted and an error event
			// is recorded.
			if (handler != null) {
				handler.post(new Audio71867_TrackInfoFailure(this));
			}

			Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * A null URL counts as bad, so such tracks never start a status page fetch.
	 */
	private boolean isNotBadHtml(String url)
	{
		boolean isNotBad = url != null && !url.equals(lastBadHtml);

		return isNotBad;
	}

	/**
	 * Clears the lookup fields at once, then posts the dialog switch to the handler. The posted
	 * work removes progress dialog 3, rebuilds the info fields, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		activeTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String status = "";

					// An identity comparison: only the shared empty instance, or null, takes the
					// plain branch.
					if (info != null && info != StreamMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						// The stream's own title follows the track title after a blank line. With
						// item title Radio and stream title Song, a newline separator gives
						// "Radio\n\nSong".
						trackInfoTitle = info.getTitle().length() > 0? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;

						// Any non-zero online value selects the online status string; the counts
						// and bitrate fill the following resource strings, one per line.
						status += getString(info.online != 0 ? com.elrebex.online13.R.string.metadata_status_online : com.elrebex.online13.R.string.metadata_status_offline) + lineSeparator;
						status += getString(com.elrebex.online13.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						status += getString(com.elrebex.online13.R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
						status += getString(com.elrebex.online13.R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						status += getString(com.elrebex.online13.R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}

					trackInfoShoutcast = status;
					// Blanked so onPrepareDialog hides the artist, album and year rows for these
					// tracks.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					// The label reflects whether the URL equals lastBadHtml when the dialog is
					// shown.
					String analyticsResult = isNotBadHtml(item.url)? "Valid 7.html" : "Invalid 7.html";
					Analytics.trackTrackerEvent("Audio", "Show Track Info", analyticsResult);
				}
			});
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildPlayEventKey();
		getActivityTitleForAnalytics();
		Analytics.sendEvent("Audio", "Play", "Audio71867");
	}

	/**
	 * Sets the current index, then, if the adapter has an item there and the service is bound,
	 * hands the service this playlist and sends a PLAY intent carrying the index. Without a
	 * service reference nothing is started.
	 */
	private void playTrack(int index)
	{
		PlaylistAdapter adapter;
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Dropped so the next setTrackTitle call looks the view up again.
				titleView = null;

				// If the binding was lost, the PLAY intent is also used to bind again; otherwise
				// the controls are synced at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncControls();
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id the track index, which onContextItemSelected
	 * reads back. The ringtone entry also requires a cellular device.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.hasIndex(index)) {
			return;
		}

		AudioItem item = playlist.get(index);

		if (item != null) {
			// If we have an audio item, show the item's name/title in the header.
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_INFO_GROUP, index, Menu.NONE, com.elrebex.online13.R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(com.elrebex.online13.R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isCellularDevice()) {
			menu.add(MENU_ITEM_RINGTONE_GROUP, index, Menu.NONE, com.elrebex.online13.R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MENU_ITEM_NOTIFICATION_GROUP, index, Menu.NONE, com.elrebex.online13.R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MENU_ITEM_ALARM_GROUP, index, Menu.NONE, com.elrebex.online13.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MENU_ITEM_SHARE_GROUP, index, Menu.NONE, com.elrebex.online13.R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int index = item.getItemId();

		// -1 means the item carries no track index, so it is left to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case MENU_ITEM_INFO_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.get(index);

					if (trackItem != null) {
						boolean loadFromFile = trackItem.trackType.isLiveStream();
						// Must be set before showDialog(3), because onPrepareDialog(3) takes the
						// track from this field.
						pendingTrackItem = trackItem;

						showDialog(3);
					}
				}
				break;
			case MENU_ITEM_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					// Each ringtone action passes the WRITE_SETTINGS check first, then the storage
					// permission step inside setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ITEM_RINGTONE_GROUP, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_RINGTONE_GROUP, index);
					}
				}
				break;
			case MENU_ITEM_NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ITEM_NOTIFICATION_GROUP, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_GROUP, index);
					}
				}
				break;
			case MENU_ITEM_ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_ITEM_ALARM_GROUP, index);
					}
					else {
						requestWriteSettingsPermission(MENU_ITEM_ALARM_GROUP, index);
					}
				}
				break;
			case MENU_ITEM_SHARE_GROUP:
				if (shareEnabled) {
					String stringToShare = "";
					Intent intent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.get(index);

						if (shareItem != null) {
							stringToShare = buildListeningToText(shareItem);

							// Falls back to the app name when the built share text is empty.
							if (stringToShare.length() == 0) {
								stringToShare = getString(com.elrebex.online13.R.string.listening_to, AppNames.getName(this, appIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
						}
						else {
							Toast.makeText(this, com.elrebex.online13.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.elrebex.online13.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download the track and then play it. A PLAY intent for the service carries the
			// index, playlist id, manager prefix, title and a pending intent that reloads the
			// saved playlist. That intent is wrapped in a PendingIntent and handed to the cache
			// service, directly if bound, or else through a DOWNLOAD intent with AUTOPLAY set.
			case MENU_ITEM_PLAY_DOWNLOADING_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.get(index);

					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
						// Distinct request codes keep PendingIntents that differ only in extras
						// from being matched to one another.
						int uniqueId = IdGenerator.next();
						Playlist targetPlaylist = playlist;
						String trackTitle = cacheItem.title;

						Intent playIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

						if (targetPlaylist != null) {
							playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", targetPlaylist.id);
						}

						playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71867_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.elrebex.online13.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio71867_PlaylistManager.createLoadIntent(this, "Audio71867_playlist.json");

						playIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(cacheItem.url, false, true, pendingIntent);
							}
							else {
								Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elrebex.online13.extra.FROM_URI", cacheItem.url);
								intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
								intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							buildPlayEventKey();
							getActivityTitleForAnalytics();
							Analytics.sendEvent("Audio", "Play", "Audio71867");
						}
						else {
							Toast.makeText(this, com.elrebex.online13.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			// A plain download without playback, sent directly or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case MENU_ITEM_DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.get(index);

					if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(cacheItem.url);
						}
						else {
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", cacheItem.url);
							intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_ITEM_CANCEL_DOWNLOAD_GROUP:
				// Cancelling works only while the cache service is bound; there is no intent path
				// for it.
				if (playlist != null && cacheService != null) {
					AudioItem cacheItem = playlist.get(index);

					if (cacheItem != null) {
						cacheService.cancelDownload(cacheItem.url);
					}
				}
				break;
			case MENU_ITEM_UNPIN_GROUP:
				if (playlist != null) {
					AudioItem cacheItem = playlist.get(index);

					if (cacheItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cacheItem.url);
						}
						else {
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", cacheItem.url);
							startService(intent);
						}
					}
				}
				break;
			case MENU_ITEM_PAUSE_GROUP:
				if (audioService != null && playlist != null) {
					// Only the current track can be paused.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_ITEM_STOP_GROUP:
				if (audioService != null && playlist != null) {
					// Only the current track can be stopped.
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds a track. If it is the service's current track, the service seeks to 0. The
			// saved progress for the track's URL is zeroed in the cache when the cache service is
			// bound, and the rows repaint when something was reset.
			case MENU_ITEM_REPLAY_GROUP:
				boolean reset = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(index);

					if (isCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(index), 0);
						}
						reset = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(index), 0);
							reset = true;
						}
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_ITEM_PLAY_GROUP:
			case MENU_ITEM_PLAY_PINNED_GROUP:
				playTrack(index);
				buildPlayEventKey();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71867");
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the scroll position while the list is still laid out, and ends the retained-instance
	 * window.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.elrebex.online13.R.layout.audio_main);
	}

	/**
	 * The scroll offset is read live from the info dialog when it is showing. When it is not, no
	 * offset is written, and onCreate then reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.elrebex.online13.R.id.scrollview);

			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();

				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The share item is forced into the toolbar with its own icon. The refresh item is kept only
	 * when needRefreshAction is set, in which case any animation deferred by startRefreshAnimation
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.elrebex.online13.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = subMenu.findItem(shuffleModeId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem modeItem = subMenu.findItem(repeatModeId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// isOurPlaylistActive guarantees audioService is non-null before the service
				// playlist is read, through short-circuit evaluation.
				if (isOurPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				}
				else {
					Toast.makeText(this, com.elrebex.online13.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			// Repeat items are handled only when a playlist exists. The shuffle items below leave
			// result false, so the superclass also receives them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The position is saved first so that updateAdapter restores it when the expanded list
			// arrives.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				buildPlayEventKey();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71867");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				result = true;
				break;
			// Prefers the service's current title, unless it is no_track, plus the URL for
			// streams. Otherwise it uses this playlist's current item through
			// buildListeningToText, and finally the app name.
			case R.id.share:
				String stringToShare = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(com.elrebex.online13.R.string.no_track))) {
						stringToShare = getString(com.elrebex.online13.R.string.listening_to, title);
					}

					AudioItem audioItem = null;

					audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isStream()) {
						if (stringToShare.length() > 0) {
							stringToShare += " ";
						}

						stringToShare += audioItem.url;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						stringToShare = buildListeningToText(playlist.getCurrent());
					}
				}

				if (stringToShare.length() == 0) {
					stringToShare = getString(com.elrebex.online13.R.string.listening_to, AppNames.getName(this, appIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
				startActivity(intent);
				result = true;
				break;
			default:
				break;
		}

		if (!result) {
			boolean didSuper = super.onOptionsItemSelected(item);

			if (!didSuper) {
				return false;
			}
			else {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Unbinding already happened in onStop; here only the lookup is cancelled and references are
	 * dropped.
	 */
	@Override
	protected void onDestroy()
	{
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the audio service, guarded by serviceBound and serviceBinding, and the cache service,
	 * then registers the three local receivers, each only if it is not already registered. onStop
	 * undoes each step. syncControls runs now with whatever service reference remains and runs
	 * again in onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.elrebex.online13.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET_ACTION);
			ringtoneFilter.addAction(ERROR_ACTION);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elrebex.online13.Audio71867.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		syncControls();
	}

	/**
	 * Syncs the seek bar, time and title views and play buttons with the service state.
	 */

	private void syncControls()
	{
		// Looked up each time because onStop drops the seek bar reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isOurPlaylistActive()) {
				// Playlist is active so always enable it and sync its state.

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum is the track duration, in the same units as getPosition and the
					// POSITION_CHANGED extra.
					seekBar.setMax(audioService.getDuration());

					// Don't erase a stop message like "Unable to play X".
					if (titleView == null || statusText == null || statusText.equals(getString(com.elrebex.online13.R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					String totalTimeString = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(totalTimeString);

					if (audioService.isPlaying()) {
						// Playing, make sure we restart the seek bar running with the timer.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Replaced on every sync; only user drags seek, and only while the service runs
				// this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar Seek)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar Seek)
					{

					}

					@Override
					public void onProgressChanged(SeekBar Seek, int progress, boolean fromuser)
					{
						if (fromuser) {
							if (audioService != null) {
								if (isOurPlaylistActive()) {// only change position if it's our audio
									audioService.seekTo(progress);
								}

								String timeString = TimeFormatter.format(progress);

								setCurrentTimeText(timeString);
							}
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				// The playlist isn't ours, so reset the controls.

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.elrebex.online13.R.string.no_track));
				resetBlinker();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, drops the cached title and
	 * seek bar views, and stops the refresh animation.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Audio71867_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged; the text color still goes to
		// applyToolbarTheme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(com.elrebex.online13.R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed according to the manager's
	 * last recorded status. EXPANDED triggers a new expansion, and SAVED a load with a maximum age
	 * of 86,400,000 ms (24 hours). Other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio71867_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	// Strings used for saving and restoring state.

	private static final String FIRST_VISIBLE_ITEM_KEY = "listIndex";
	private static final String PLAYLIST_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_ITEM_KEY = "currentTrack";

	/**
	 * Request code for the system WRITE_SETTINGS screen, distinct from the ringtone permission
	 * request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	// Context menu groups; the ringtone groups double as permission request codes.
	private static final int MENU_ITEM_RINGTONE_GROUP = 1;
	private static final int MENU_ITEM_NOTIFICATION_GROUP = 2;
	private static final int MENU_ITEM_ALARM_GROUP = 3;
	private static final int MENU_ITEM_SHARE_GROUP = 4;
	private static final int MENU_ITEM_INFO_GROUP = 6;
	private static final int MENU_ITEM_PLAY_DOWNLOADING_GROUP = 11;
	private static final int MENU_ITEM_DOWNLOAD_GROUP = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD_GROUP = 13;
	private static final int MENU_ITEM_PLAY_GROUP = 14;
	private static final int MENU_ITEM_PLAY_PINNED_GROUP = 15;
	private static final int MENU_ITEM_PAUSE_GROUP = 16;
	private static final int MENU_ITEM_STOP_GROUP = 17;
	private static final int MENU_ITEM_REPLAY_GROUP = 18;
	private static final int MENU_ITEM_UNPIN_GROUP = 19;
	/**
	 * Actions registered for SetRingtoneReceiver in onStart.
	 */
	private static final String RINGTONE_SET_ACTION = "com.elrebex.online13.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR_ACTION = "com.elrebex.online13.SetRingtoneService.ERROR";
}
