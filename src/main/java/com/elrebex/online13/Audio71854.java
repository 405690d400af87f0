package com.elrebex.online13;

import android.Manifest;
import android.app.Activity;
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
 * Audio list activity.
 */

public class Audio71854 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	//----------------------------------------------------------------------------------
	// static data
	//----------------------------------------------------------------------------------
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; here it only answers
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();


	//----------------------------------------------------------------------------------
	// members
	//----------------------------------------------------------------------------------
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is created and registered with localBroadcastManager in onStart and
	 * unregistered and set back to null in onStop, so a non-null value means the receiver is
	 * currently registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop; it reconciles cache
	 * records with files on disk off the main thread.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet set; onCreate fills it from AppNames.getAppNameId, and the value is later
	 * passed to AppNames.getName to build the fallback share text.
	 */
	int accentColor = -1;
	private int toolbarColor;

	/**
	 * Request code and track index of a ringtone action waiting on a permission dialog, a runtime
	 * permission result or the write-settings screen; -1 in either means nothing is pending. The
	 * codes are the AUDIO_CONTEXT_MENU_SET_* values 1 to 3.
	 */
	private int pendingPermissionRequestCode = -1;
	private int pendingPermissionTrackIndex = -1;

	/**
	 * The list shown in the RecyclerView; null until onCreate builds it or a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast supplies it, so every use is null-checked.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True when the track resources must go through the playlist manager; it decides whether
	 * onCreate loads, onRestart reloads or expands, and onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	private AudioCache cacheRequest;

	/**
	 * refreshMenuItem exists only while the menu has a refresh action. progressActive records a
	 * progress request made before that item existed, so onCreateOptionsMenu can apply it later;
	 * needRefreshAction decides whether the refresh action stays in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressActive;
	private boolean needRefreshAction;

	/**
	 * When true, track 0 is played once both the playlist and the service are available, then the
	 * flag is cleared.
	 */
	private boolean pendingAutoPlay;
	private Toast toast = null;

	/**
	 * Set when the activity is retained across a configuration change and reset in onPause.
	 */
	private boolean configurationChanging;

	private ImageButton playButton, pauseButton;
	/**
	 * ARGB colours with alpha 0xdf over white, used until applyThemeColors replaces them from the
	 * toolbar theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even if the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a title may be
	 * overwritten or cleared.
	 */
	private String statusText;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested stops onStart from calling
	 * bindService again while a bind is still pending. Both are reset in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Capability switches read by populateContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu; each starts true.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareMenu = true;
	/**
	 * Toggled on every blinker tick to flash the current time while playback is paused.
	 */
	private boolean blinkState = false;
	/**
	 * Created during construction on the main thread, so posted runnables touch views and dialogs
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Display rotation recorded in onCreate; -1 means no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is played
	 * once when the service connects or the playlist arrives, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Contents of the track info dialog (id 2); filled by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's content; read from the live view when state is saved and
	 * re-applied when the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * A URL equal to this makes isNewTrackInfo false, so the stream metadata fetch is skipped.
	 * Being volatile, a write from any thread is seen by the next read.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
	 * parcelable so a recreated activity restores the dialog state and loads the cached playlist
	 * with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;


	//----------------------------------------------------------------------------------
	// methods
	//----------------------------------------------------------------------------------

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71854_activity_title);
	}


	private static String getEventName()
	{
		// Lower-cases "Audio" and appends a suffix, so this always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		// The base activity receives the candidate parent class names from this resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return activityHelper.isReachable(this, "material");
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71854_activity_title);

		// The transport controls live in a ViewStub that is inflated with the music_controls
		// layout before any of their buttons are looked up; otherwise findViewById would find none
		// of them.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility later; every control routes clicks to onClick, which switches on the view id.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Becomes true when the saved state shows the info dialog open or a fetch pending; it
		// chooses the playlist max age passed to loadPlaylist below.
		boolean restoringTrackInfo = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled on the first onCreate of this instance while the field still holds -1.
		if (accentColor == -1)
		{
			accentColor = AppNames.getAppNameId(this);
		}

		// A null bundle means a fresh start; otherwise every field that onSaveInstanceState wrote
		// is read back under the same key.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as restoring track info even if the dialog itself was not
			// showing.
			if (pendingTrackInfoItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Showing the saved title at once avoids a blank bar until the service connects and
			// updatePlaybackUi runs.
			if (statusText != null) setTrackTitle(statusText);

			// Saved under the key StartProgressWhenActionReady; onCreateOptionsMenu starts the
			// refresh progress when this is true.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable playlist is requested through loadPlaylist and
		// arrives later by broadcast; a plain playlist is built here at once from the four
		// resource arrays and shown immediately.
		if (!Audio71854_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71854_track_types, R.array.Audio71854_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes max age 0 instead of 86400000 ms (24 hours) while track info is showing
				// or being restored.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L);
			}
			else
			{
				// The expander is given the fixed key string, the track file, title, description
				// and type arrays, and the saved shuffle and repeat modes before build() produces
				// the playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio71854/playlist_497626_529499_71854";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio71854_track_files,
						R.array.Audio71854_track_titles,
						R.array.Audio71854_track_descriptions,
						R.array.Audio71854_track_types);
				tracksExpander.type = Playlist.PlaylistType.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				// The class name becomes the playlist id; PLAY_NOW sends it to the service as
				// PLAYLIST_ID.
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();

				updateRecyclerView();
			}
		}
		else
		{
			// The manager is already busy, so no new request is sent; on a fresh start
			// expandability is recomputed, while on recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71854_track_types, R.array.Audio71854_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Progress is requested here; until the menu exists startRefreshProgress only sets
			// progressActive.
			if (Audio71854_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// remember the current display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			final int rotation = display.getRotation();
			displayRotation = rotation;
		}

		// -1 asks applyThemeColors to derive the colours from the toolbar theme.
		applyThemeColors(-1);
	}


	/**
	 * Builds the "listening to" text for a track. With a title, non-empty artist, album and year
	 * are added in brackets in that order, separated by commas; for example title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". A stream also gets a space and its URL
	 * appended. Without a title only the URL is used, and a null item gives an empty track part;
	 * the result is always passed through the listening_to string resource.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String track = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				boolean haveArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean haveAlbum = (item.album != null) && (item.album.length() > 0);
				boolean haveYear = (item.year != null) && (item.year.length() > 0);
				// Starting from the title, the bracket is added only when at least one of artist,
				// album or year is non-empty, so "Song" alone stays "Song".
				track = item.title;

				if (haveArtist || haveAlbum || haveYear)
				{
					track += " (";

					if (haveArtist)
					{
						track += item.artist;

						if (haveAlbum)
						{
							track += ", " + item.album;

							if (haveYear)
							{
								track += ", " + item.year;
							}
						}
						else if (haveYear)
						{
							track += ", " + item.year;
						}
					}
					else if (haveAlbum)
					{
						track += item.album;

						if (haveYear)
						{
							track += ", " + item.year;
						}
					}
					else if (haveYear)
					{
						track += item.year;
					}

					track += ")";
				}

				// The URL is appended only in the titled branch; an untitled stream already uses
				// the URL as its whole text.
				if (item.isStream())
				{
					if (track.length() > 0) track += " ";

					track += item.url;
				}
			}
			else
			{
				if ((item.url != null) && (item.url.length() > 0))
				{
					track = item.url;
				}
			}
		}

		// The track text is inserted into the listening_to format string.
		String message = getString(R.string.listening_to, track);

		return message;
	}


	/**
	 * Runs a ringtone, notification or alarm action once external storage write permission is
	 * granted. The request code and track index are stored first, because the permission may be
	 * asked through a dialog and answered later in onRequestPermissionsResult. Without the
	 * permission it either shows a rationale dialog or asks directly, and returns; with it, codes
	 * 1, 2 and 3 start SetRingtoneService with the matching RingtoneManager type and the pending
	 * values are cleared.
	 */
	private void setMediaWithPermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		// This runs only after canWriteSettings has passed, so a request may need both the
		// write-settings screen and this runtime permission, in that order.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener reads the field rather than the parameter because
								// it runs after the dialog is answered.
								ActivityCompat.requestPermissions(Audio71854.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any button other than OK, drops the pending
								// action.
								pendingPermissionRequestCode = -1;
								pendingPermissionTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), permissionClickListener, cancelClickListener);
			}
			else
			{
				// The request code is the action code, so onRequestPermissionsResult can tell
				// which sound type to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

			return;
		}

		int ringtoneType;

		// Codes match AUDIO_CONTEXT_MENU_SET_RINGTONE, _NOTIFICATION_SOUND and _ALARM_SOUND; any
		// other code does nothing but still clears the pending values.
		switch (requestCode)
		{
			case 1:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
				startSetRingtoneService(trackIndex, ringtoneType);
				break;

			case 3:
				ringtoneType = RingtoneManager.TYPE_ALARM;
				startSetRingtoneService(trackIndex, ringtoneType);
				break;

			default:
				break;
		}

		pendingPermissionRequestCode = -1;
		pendingPermissionTrackIndex = -1;
	}


	/**
	 * Completes a ringtone action after the runtime permission dialog. Codes 1 to 3 start
	 * SetRingtoneService with the stored track index only when the first result is granted; an
	 * empty result array, which the platform returns when the request is interrupted, counts as
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		int ringtoneType;

		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtoneService(pendingPermissionTrackIndex, ringtoneType);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					ringtoneType = RingtoneManager.TYPE_ALARM;
					startSetRingtoneService(pendingPermissionTrackIndex, ringtoneType);
				}

				break;

			default:
				// Other request codes belong to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared on every result, granted or not, including codes handled
		// by the base activity.
		pendingPermissionRequestCode = -1;
		pendingPermissionTrackIndex = -1;
	}


	/**
	 * Handles the return from the system write-settings screen opened with request code 50 by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// If write settings is now allowed and an action is still pending, the flow
				// continues into setMediaWithPermission, which may then ask for the storage
				// permission; otherwise the pending action is dropped.
				if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrackIndex != -1))
				{
					setMediaWithPermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Before API 23 the write-settings permission is granted at install time, so no runtime check
	 * is needed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}


	/**
	 * Builds the managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown
	 * while info is fetched. Other ids go to the base activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills its children and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Closing the dialog either way clears the flag, so a later recreation
						// does not reopen it.
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, okClickListener)
						.setOnCancelListener(cancelListener)
						.create();
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);

				// Cancelling the progress dialog stops the fetch and drops the pending item, so a
				// state save no longer records a fetch in progress.
				DialogInterface.OnCancelListener metadataCancelListener = new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							// Removing the managed dialog discards its instance, so the next
							// showDialog(3) builds a fresh one.
							removeDialog(3);
						}
					}

				};
				((ProgressDialog) dialog).setOnCancelListener(metadataCancelListener);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * Runs before each showing of a managed dialog. For id 2 it fills the info view from the
	 * trackInfo fields; for id 3 it starts the fetch that ends in showTrackInfo or one of the
	 * fallback runnables.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		String string;

		switch (id)
		{
			case 2:
				// Each section after the title is shown only when its text is non-empty; otherwise
				// its heading, divider line and text view are all hidden with GONE so no empty
				// block remains.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleView != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							string = trackInfoTitle;
						}
						else
						{
							string = getString(R.string.track_has_no_title);
						}

						titleView.setText(string);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					// artistView is reused for the album, year, shoutcast and description sections
					// in turn.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoAlbum);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoYear);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}


					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoShoutcast);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);

						if (artistView != null)
						{
							artistView.setText(trackInfoDescription);
							artistView.setVisibility(View.VISIBLE);

							// The saved scroll offset only matters when there is a description to
							// scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so it runs after the new text is laid out; ScrollView
								// clamps scrollTo to its content size, and before layout that size
								// is still zero.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					}
				}

				break;

			// Starts fetching info for the item chosen in the context menu; the progress dialog
			// stays up until showTrackInfo, the fallback or the failure runnable removes it.
			case 3:
				final AudioItem item = pendingTrackInfoItem;

				if (item != null)
				{
					// Live streams take the stream metadata path; assets and files are read by
					// AssetInfoTask or StreamInfoTask.
					if (item.trackType.isLiveStream())
					{
						// A stream whose URL equals lastBadTrackInfoHtml is not fetched again and
						// shows its info straight away with empty metadata.
						if (isNewTrackInfo(item.url))
						{
							pendingTrackInfoItem = item;

							MetadataTask.AudioListener metadataTaskListener = new Audio71854_StreamInfoListener(this, item);

							MetadataTask metadataTask = new MetadataTask(metadataTaskListener);
							this.metadataTask = metadataTask;
							metadataTask.execute(item.url);
						}
						else
						{
							// StreamMetadata.empty() makes showTrackInfo show only the item's own
							// title and description.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else // asset or file
					{
						// Assets and remote files report through a TrackInfoCallback listener
						// rather than the stream listener.
						pendingTrackInfoItem = item;

						TrackInfoCallback assetInfoTaskListener = new Audio71854_TrackInfoListener(this, item);

						// Local items are read through an asset file descriptor; other items are
						// fetched by URL.
						if (item.isLocal())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoTaskListener);
							this.metadataTask = assetInfoTask;

							try
							{
								String path = item.url;
								String basePath = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder: folder "audio"
								// and url "a.mp3" open "audio/a.mp3"; a null or empty folder
								// leaves the url as it is.
								if ((basePath != null) && !"".equals(basePath)) path = basePath + "/" + path;
								// openFd throws IOException when the asset is missing, which leads
								// to the fallback below.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
								assetInfoTask.execute(assetFileDescriptor);
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								this.metadataTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									// The fallback is posted so it runs after onPrepareDialog
									// returns; the pending state is cleared first so a state save
									// does not restart the fetch.
									handler.post(new Audio71854_TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							// Remote files are read from their URL on a background task.
							StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoTaskListener);
							this.metadataTask = streamInfoTask;
							streamInfoTask.execute(item.url);
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so the failure runnable is posted
					// and the error is logged to analytics.
					if (handler != null)
					{
						handler.post(new Audio71854_TrackInfoFailure(this));
					}

					Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}

				break;

			default:
				break;
		}
	}


	/**
	 * Ends the fetch: a state save after this no longer records one in progress.
	 */
	void hideTrackInfoProgress()
	{
		metadataTask = null;
		pendingTrackInfoItem = null;
	}


	/**
	 * New track info shows from the top of the dialog.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}


	/**
	 * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
	 */
	void resetTrackInfoState()
	{
		removeDialog(2);
	}


	private boolean isNewTrackInfo(String track_url)
	{
		return ((track_url != null) && !track_url.equals(lastBadTrackInfoHtml));
	}


	/**
	 * Fills the info dialog fields from the item and optional stream metadata, then shows dialog
	 * 2. The pending fetch state is cleared at once, but the dialog work is posted to the handler
	 * so it runs on the main thread after the calling callback returns.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clearing these first means a state save made before the posted runnable runs no longer
		// records a fetch in progress.
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (id 3) is discarded before the info dialog is shown.
					removeDialog(3);

					String shoutcast;

					// Compared by reference with the shared empty instance, the value passed when
					// a fetch is skipped.
					if ((metadata != null) && (metadata != StreamMetadata.empty()))
					{
						String br = System.getProperty("line.separator");

						if (metadata.getTitle().length() > 0)
						{
							// With item title "Radio" and stream title "Song" the dialog title
							// becomes "Radio", two line separators, then "Song"; an empty stream
							// title leaves just "Radio".
							trackInfoTitle = item.title + br + br + metadata.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The shoutcast block has one line each for status, current and unique
						// listeners, peak listeners and maximum listeners, then the bitrate,
						// joined by the platform line separator.
						shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;

						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + br;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + br;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this info source.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) calls onPrepareDialog, which copies these fields into the
					// view.
					showDialog(2);
					// The analytics label depends on whether the URL is still treated as new by
					// isNewTrackInfo.
					Analytics.trackTrackerEvent("Audio", "Show Track Info", (isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}


	/**
	 * Tints the shuffle button: SHUFFLE keeps the current drawable and uses the active colour,
	 * SEQUENTIAL resets the plain shuffle icon with the inactive colour, and any other mode does
	 * the same but returns early. SRC_IN makes the icon take the filter colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			int color;

			switch (mode)
			{
				case SHUFFLE:
					color = activeColor;
					break;

				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies a shuffle mode to the activity playlist and the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE and optionally shows a toast. Switching
	 * to SHUFFLE reorders the activity playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service may still hold a different playlist or none at all.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if ((servicePlaylist != null))
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is reshuffled only when it does not contain every track of
				// the activity playlist.
				boolean sameTracks = (playlist != null) ? servicePlaylist.containsAll(playlist) : false;
				if (!sameTracks) servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// getPreferences2 is the file that getShuffleMode reads, so the next read returns this
		// mode.
		SharedPreferences prefs = getPreferences2();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}


	/**
	 * Picks the repeat icon and tint: OFF shows the plain repeat icon in the inactive colour,
	 * ONE_TRACK the repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active
	 * colour. Any other mode gets the plain icon and inactive colour and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies a repeat mode to the service first, then to the activity playlist, updates the
	 * indicator and stores the mode name under REPEAT_MODE, so getRepeatMode returns it
	 * afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPreferences2();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}


	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives;
	 * the cancel listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}


	/**
	 * Reconciles cache records for every playlist row on a worker thread and returns a Boolean
	 * telling whether any record changed; onPostExecute then refreshes the list. The activity
	 * field must be set before execute, as cacheServiceConnection does. It reads the activity's
	 * fields from the background thread, and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; every access in doInBackground goes through it.
		 */
		Audio71854 activity;


		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Nothing is checked until both the playlist and the cache service are available; the
			// result is then false.
			boolean show_queued = (activity.playlist != null) && (activity.audioCacheService != null);
			boolean changed = false;

			if (show_queued)
			{
				// Both network and storage state are read once per run rather than once per row.
				boolean storage_available = NetworkState.isStorageAvailable();
				boolean downloading_allowed = NetworkState.isCachingAllowed();

				// With the audio service bound, rows also get playing, streaming or paused states;
				// without it only file existence is reconciled.
				if (activity.audioService != null)
				{
					final boolean playing_current_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem current_item = playing_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int item_count = activity.playlist.size();
					AudioItem item;

					for (int index = 0; index < item_count; index++)
					{
						// Checked on each row so a cancel(true) from onStop ends the loop early.
						if (isCancelled()) break;
						item = activity.playlist.get(index);

						if (item != null)
						{
							String track_uri = item.url;
							final boolean new_current_item = item.isSameTrack(current_item);
							boolean track_in_cache = activity.audioCacheService.isInCache(track_uri);

							if (track_in_cache)
							{
								boolean file_exists;
								String filePath;
								CacheItem cacheItem = activity.audioCacheService.getItem(track_uri);
								boolean downloaded_by_user = cacheItem.downloaded;

								// A user download whose file is missing, or whose storage is
								// unavailable, loses its downloaded flag. For example, with
								// unmounted storage storage_available is false, so every such row
								// is marked as not downloaded.
								if (downloaded_by_user)
								{
									filePath = cacheItem.fileName;
									// The file path comes from the cache service resolving the
									// stored file name; a null or empty name counts as missing.
									file_exists = storage_available && (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(filePath)).exists());

									if (!file_exists)
									{
										activity.audioCacheService.setDownloaded(track_uri, false);
										changed = true;
									}
								}
								else
								{
									// A DOWNLOADED record without the user flag either gains the
									// flag if its file exists or is reset to NONE, and counts as a
									// change either way.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										filePath = cacheItem.fileName;
										file_exists = storage_available && (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(filePath)).exists());

										if (file_exists)
										{
											activity.audioCacheService.setDownloaded(track_uri, true);
										}
										else
										{
											activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued rows start downloading only when caching is allowed, the
								// item is cacheable and it is not a live stream.
								if (downloading_allowed && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track, or belongs to a playlist the
									// service is not playing, is reset to STOPPED.
									if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playing_current_playlist || !new_current_item))
									{
										activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current row gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped service leaves its status
							// unchanged.
							if (playing_current_playlist && new_current_item) // update current item
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(track_uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded flag and DOWNLOADED status are
					// checked against the files.
					final int item_count = activity.playlist.size();
					AudioItem item;

					for (int index = 0; index < item_count; index++)
					{
						if (isCancelled()) break;
						item = activity.playlist.get(index);

						if (item != null)
						{
							String uri = item.url;
							boolean inCache = activity.audioCacheService.isInCache(uri);

							if (inCache)
							{
								boolean fileWasFound;
								String filePath;
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								CacheItem.CacheState state;
								state = cacheItem.state;
								boolean downloaded = cacheItem.downloaded;

								if (downloaded)
								{
									filePath = cacheItem.fileName;
									fileWasFound = storage_available && (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(filePath)).exists());

									if (!fileWasFound)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else
								{
									if (state == CacheItem.CacheState.DOWNLOADED)
									{
										filePath = cacheItem.fileName;
										fileWasFound = storage_available && (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) && (new File(activity.audioCacheService.getFilePath(filePath)).exists());

										if (fileWasFound)
										{
											activity.audioCacheService.setDownloaded(uri, true);
										}
										else
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			}

			boolean result = changed;
			// Boxed because the untyped AsyncTask passes Objects to onPostExecute.
			return (new Boolean(result));
		}


		@Override
		protected void onPostExecute(Object arg)
		{
			final Boolean changed = (Boolean) arg;

			// The list is refreshed only when at least one record changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected void onCancelled()
		{
		}
	}


	/**
	 * Brings the transport bar in line with the service. When the service plays this playlist it
	 * enables the seek bar, sets its range to the track duration, writes position and total time,
	 * and schedules progressRunnable while playing; otherwise it disables the bar, shows "0:00"
	 * and the no_track title, stops blinking and refreshes the list.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title is written only when no title view is cached or the bar is
					// empty or shows no_track, so an error message already shown is kept.
					boolean setTitle = ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)));

					if (setTitle)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentPosition = audioService.getPosition();

					String positionText;

					// A position of -1 shows progress 0 and "0:00"; for example 75000 would show
					// as formatted by TimeFormatter.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						positionText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}

					setCurrentTime(positionText);

					int maxPosition = audioService.getDuration();
					String maxPositionText = (maxPosition != -1) ? TimeFormatter.format(maxPosition) : "0:00";
					setTotalTime(maxPositionText);

					// Each call while playing posts another progressRunnable, which then reposts
					// itself every second until playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call; it replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; setProgress calls from code report fromUser false,
						// so they do not loop back into seekTo. Dragging while another playlist
						// plays only moves the time label.
						if (fromUser && (audioService != null))
						{
							boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

							if (isPlayingCurrentPlaylist)
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}


					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The service is absent or playing another playlist, so the bar shows the idle
				// state and the list is redrawn to clear any playing row.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service is playing this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show_pause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show_pause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show_pause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Writes everything onCreate reads back. The pending item is stored only when a fetch is
	 * running, so its presence alone marks a fetch to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saved as a parcelable so onCreate can recreate the fetch state.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Called when the activity is being retained across a configuration change; the flag is reset
	 * in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Runs when the audio service binds. It refreshes the transport bar, starts blinking if this
	 * playlist is paused, then reconciles playlists: a matching non-empty service playlist
	 * replaces the activity's own so both share one object, while an empty or missing one is given
	 * the activity's playlist. A pending auto-play is then started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service object is taken from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused track of this playlist starts the blinking time label, just as a Paused
			// broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciliation needs both sides; without a playlist only the indicators are
			// refreshed.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that does not match is left alone, so playback of
				// another playlist continues.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Adopting the service's object makes the current index and playback state
					// seen by the list the same ones the service changes.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service had no tracks, so it takes this playlist without starting
					// playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// An AutoPlayTrack index from the intent takes priority over pendingAutoPlay; both
				// are cleared after one play.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds: it selects and merges cache files, then starts a new
	 * CacheSyncTask so the rows show current download states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// selectFile and mergeAndDelete run before the sync task, so the sync reads the cache
			// after both calls.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71854_cache.dat");
			// A new task is made each time because an AsyncTask can only be executed once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio71854.this;
			cacheSyncTask.execute();
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// The audioCacheService reference itself is not cleared here.
			cacheRequest = null;
		}
	};

	/**
	 * Each tick shows or hides the current time label by toggling blinkState; started while paused
	 * and stopped by stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	}
	);


	/**
	 * Stops the blinker and forces the label visible, so it is never left hidden mid-blink.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Binds both services and registers the three local receivers, then refreshes the bar; until
	 * the audio service connects that refresh shows the idle state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bindService while the first is still pending; onStop
		// clears it only when the service was bound.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
			// Player type 0, the same value every play intent in this activity sends.
			startIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not yet bound.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio service broadcasts state, now-playing text, position, track and error changes;
		// each goes to AudioServiceReceiver.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter managerIntentFilter = new IntentFilter("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}

		// Before the service connects this shows the idle bar and the no_track title.
		updatePlaybackUi();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}


	/**
	 * The list position and playback state are written each time the activity loses the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListState();

		configurationChanging = false;
	}


	/**
	 * Inflates the options menu. The share item is forced into the action bar with the share icon
	 * when showShareMenu is set and removed otherwise; the refresh item is kept only when
	 * needRefreshAction is set, and a progress request made before the menu existed is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.audio_list_options_menu;

		inflater.inflate(menuId, menu);

		// showShareMenu starts true in this class.
		if (showShareMenu)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null)
				{
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int icon;

					icon = R.drawable.ic_share_black_24dp;

					shareMenu.setIcon(icon);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// progressActive was set by startRefreshProgress while refreshMenuItem was still null;
		// starting it now expands the action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		final boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Checks the submenu entries that match the stored modes. For example, a stored SHUFFLE checks
	 * shuffle_mode_on and a stored ONE_TRACK checks repeat_mode_single; any other repeat mode
	 * checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int menuItemId;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				// Read from preferences, so the check marks follow what setShuffleMode last
				// stored.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuItemId = R.id.shuffle_mode_off;
				}
				else
				{
					menuItemId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(menuItemId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(menuItemId);

				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		final boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}


	/**
	 * Handles the toolbar actions. Cases that leave result false, such as the shuffle entries and
	 * unknown items, are also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Scrolls the service's current track to the top of the list only while the service
			// plays this playlist; otherwise a toast explains there is no current track.
			case R.id.goto_current_track:
				if (isPlayingCurrentPlaylist() && (audioService.getPlaylist().getCurrentIndex() != -1))
				{
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
					result = true;
					break;
				}
				String toastText = getString(R.string.no_current_track);
				Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
				toast.show();
				result = true;
				break;

			// Saves the list position, then asks the manager to expand the playlist again with the
			// refresh progress showing.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Refresh", "Audio71854");
				Analytics.trackTrackerEvent("Audio", "Refresh", null);
				result = true;
				break;

			// The shuffle cases set the mode without a toast and leave result false.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat cases apply only when a playlist exists; otherwise result stays false and
			// super handles the item.
			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			// Shares the now-playing text: the service's title, skipped if it equals no_track,
			// plus the URL for streams; with no service track it uses the playlist's current item.
			// An empty text falls back to "listening to" plus the app name.
			case R.id.share:
				String text = "";
				final Context context = this;

				// For example, title "Song" on a stream gives the listening_to text for "Song", a
				// space, then the stream URL.
				if ((audioService != null) && audioService.hasTrack())
				{
					String currentTitle = audioService.getTrackTitle();

					if ((currentTitle != null) && (currentTitle.length() > 0))
					{
						if (!currentTitle.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, currentTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isStream())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.url;
					}
				}
				else
				{
					// A current index of -1 means no track is selected, leaving the text empty.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = buildTrackDescription(playlist.getCurrent());
					}
				}

				// accentColor holds the value from AppNames.getAppNameId, which AppNames.getName
				// turns into the app name.
				if (text.length() == 0) text = getString(R.string.listening_to, AppNames.getName(context, accentColor));

				Intent popupShareIntent = new Intent(Intent.ACTION_SEND);
				popupShareIntent.setType("text/plain");
				popupShareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(popupShareIntent);

				result = true;
				break;

			// Sends the service's stop action as a start command to its class.
			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				result = true;
				break;

			default:
				break;
		}

		if (!result)
		{
			return super.onOptionsItemSelected(item);
		}

		return result;
	}


	/**
	 * The gate for most playback UI: true only when the service is bound, a playlist exists and it
	 * matches the service's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		final boolean result = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
		return result;
	}


	/**
	 * A named preference file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPreferences2()
	{
		SharedPreferences result = getSharedPreferences("com.elrebex.online13.AudioActivity", Activity.MODE_PRIVATE);
		return result;
	}


	/**
	 * Returns the stored repeat mode, OFF when none is stored. A stored name outside the enum
	 * makes valueOf throw IllegalArgumentException. The playlist and service fallback applies only
	 * when the preference file is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPreferences2();
		Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		// The fallback order is the activity playlist, then the service, then OFF.
		if (repeatMode == null)
		{
			repeatMode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}


	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPreferences2();
		Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffleMode == null)
		{
			shuffleMode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}


	/**
	 * For expandable playlists, checks the manager's saved status on return: EXPANDED expands
	 * again and SAVED reloads with a 24-hour (86400000 ms) max age; any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Plain resource playlists were built in onCreate and need nothing here.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio71854_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}


	/**
	 * Sends a LOAD request with the playlist file name and max age; the manager answers with a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71854.PlaylistManager.action.LOAD", null, this, Audio71854_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	/**
	 * Asks the manager to write the current playlist to PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71854.PlaylistManager.action.SAVE", null, this, Audio71854_PlaylistManager.class);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist is handed over through the
		// manager's static slot before the service starts.
		Audio71854_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Requests a fresh expansion from the track resource arrays. A playlist built from the
	 * expander, without the resource arrays, is placed in the manager's static slot first, and the
	 * resource ids go in the intent. The application context is used for the intent.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.elrebex.online13.Audio71854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71854_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio71854/playlist_497626_529499_71854";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The expander carries the same key, type, modes and id as the playlist onCreate builds
		// directly.
		Audio71854_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71854_track_files);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71854_track_titles);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71854_track_descriptions);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71854_track_types);
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist.
		intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The progress stops when an EXPANDED or ERROR_EXPANDING broadcast arrives, or in onStop.
		startRefreshProgress();
	}


	/**
	 * Shows the current playlist, restores the saved scroll position, then handles any auto-play.
	 * The adapter is created on first use and afterwards only given the new playlist.
	 */
	private void updateRecyclerView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times, once for each listener role it implements plus
			// context.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71854));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The index saved by saveListState under listIndex; 0 when nothing is saved.
		SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			int index = sharedPreferences.getInt(PLAYLIST_LIST_INDEX_KEY, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play starts only when the service is stopped, or paused on another playlist; for
		// example, a service paused on this playlist is left paused.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean same_playlist = playlist.matches(audioService.getPlaylist());

				// autoPlayTrack is cleared afterwards whether or not it played.
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean same_playlist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing to auto-play the method ends here; pendingAutoPlay is cleared below
				// only when it was handled.
				return;
			}

			pendingAutoPlay = false;
		}
	}


	/**
	 * Hands the loaded playlist to the audio service, keeping the track it is playing selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Called right after the activity's playlist field is set to newPlaylist, so the
		// comparisons below are against the new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkState();

				// A service playlist that is already the same list skips the index search and only
				// gets the playback state.
				if (!servicePlaylist.isSameList(playlist))
				{
					// A different list that does not match is left alone: the service keeps what
					// it is playing and receives nothing.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's own current index is trusted only when its item is the one
					// actually playing.
					int newTrackIndex = servicePlaylist.getCurrentIndex();

					// Otherwise the playing item is searched in the new list, first as an item and
					// then by URL. For example, if the playing track moved from index 2 to 5 in
					// the new list, indexOf returns 5.
					if ((newTrackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.get(newTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();

						if (nowPlayingItem != null)
						{
							newTrackIndex = newPlaylist.indexOf(nowPlayingItem);

							if (newTrackIndex == -1)
							{
								newTrackIndex = newPlaylist.indexOfUrl(nowPlayingItem.url);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}

					// An index that is -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.hasIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// Carries the service's playback state over, so the list shows the playing row
				// correctly.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, unregisters the receivers and stops
	 * the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving happens while the playlist is still current, before bindings and receivers go
		// away.
		if (playlistExpandable && !Audio71854_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel(true) may interrupt the worker, and the loop in doInBackground also checks
		// isCancelled on each row.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped; setTrackTitle and updatePlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}


	/**
	 * Stores the first fully visible row and, when a playlist exists, its playback state name and
	 * current index in the activity's own preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example from an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);

			if (sharedPreferences != null)
			{
				SharedPreferences.Editor edit = sharedPreferences.edit();

				if (edit != null)
				{
					edit.putInt(PLAYLIST_LIST_INDEX_KEY, index);

					if (playlist != null)
					{
						String playerState = playlist.playbackState.name();
						edit.putString(PLAYLIST_PLAYER_STATE_KEY, playerState);

						int currentIndex = playlist.getCurrentIndex();
						edit.putInt(PLAYLIST_CURRENT_TRACK, currentIndex);
					}

					edit.commit();
				}
			}
		}
	}


	/**
	 * Expands the refresh action view when the menu item exists; otherwise progressActive
	 * remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}


	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}


	/**
	 * Fills a row's long-press menu. Every entry uses the action as its group id and the track
	 * index as its item id, which onContextItemSelected decodes. Only valid indices get a menu.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.hasIndex(index))
		{
			String title;
			AudioItem item = playlist.get(index);

			if (item != null)
			{
				title = item.title;
				menu.setHeaderTitle(title);
				// Track info is offered only when the row's item exists; the header then shows the
				// track title.
				final int groupId = AUDIO_CONTEXT_MENU_TRACK_INFO;
				menu.add(groupId, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; notification and alarm entries need only
			// their flags.
			if (canSetRingtone && hasTelephony())
			{
				menu.add(AUDIO_CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(AUDIO_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Runs a long-press action; the group id is the action and the item id is the track index from
	 * populateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// -1 is not a track index, so such items belong to the base activity.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		// The three sound cases share one flow: the write-settings permission first, then the
		// storage permission inside setMediaWithPermission.
		switch (item.getGroupId())
		{
			case AUDIO_CONTEXT_MENU_SET_RINGTONE:
				if (canSetRingtone)
				{
					// When write settings is not yet allowed, the system screen is opened and
					// onActivityResult resumes the action.
					if (canWriteSettings())
					{
						setMediaWithPermission(AUDIO_CONTEXT_MENU_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_SET_RINGTONE, index);
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						setMediaWithPermission(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_SET_ALARM_SOUND:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						setMediaWithPermission(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
				}

				break;

			// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
			// the fetch.
			case AUDIO_CONTEXT_MENU_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.get(index);

					if (selectedItem != null)
					{
						selectedItem.trackType.isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_SHARE:
				if (canShare)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.get(index);

						if (selectedItem != null)
						{
							String text = buildTrackDescription(selectedItem);
							if (text.length() == 0) text = getString(R.string.listening_to, AppNames.getName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			// Downloads a cacheable, non-live track with a PendingIntent that starts playback at
			// this index when the download finishes. A second PendingIntent carries a playlist
			// load request for the service.
			case AUDIO_CONTEXT_MENU_PLAY_NOW:
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.get(index);

					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
					{
						// IdGenerator.next supplies request codes so each PendingIntent here gets
						// its own code.
						int actionRequestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String selectedTitle = selectedItem.title;
						Intent startServiceIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
						startServiceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
						startServiceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) startServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
						startServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71854_PlaylistManager.getActionPrefix());
						if ((selectedTitle != null) && !selectedTitle.isEmpty()) startServiceIntent.putExtra("com.elrebex.online13.extra.TITLE", selectedTitle);
						Intent loadIntent = Audio71854_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// Flag 0 creates the PendingIntent or reuses an existing one with the same
						// request code and equal intent.
						startServiceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, actionRequestCode, startServiceIntent, 0);

						if (pendingPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// The bound service is called directly; otherwise the same download is
						// started through an intent with AUTOPLAY true.
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.url, false, true, pendingPlayIntent);
						}
						else
						{
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
							intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
							intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.sendEvent("Audio", "Play", "Audio71854");
					}
				}

				break;

			// Queues a download without playback; live streams and non-cacheable items are
			// skipped.
			case AUDIO_CONTEXT_MENU_DOWNLOAD:
				if ((playlist != null))
				{
					AudioItem item11 = playlist.get(index);

					if ((item11 != null) && item11.isCacheable() && !item11.trackType.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(item11.url);
						}
						else
						{
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", item11.url);
							intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			// Cancelling a request needs the bound cache service; there is no intent fallback for
			// it.
			case AUDIO_CONTEXT_MENU_REMOVE_DOWNLOAD_REQUEST:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item12 = playlist.get(index);

					if (item12 != null)
					{
						audioCacheService.cancelDownload(item12.url);
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_DELETE:
				if ((playlist != null))
				{
					AudioItem item13 = playlist.get(index);

					if (item13 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item13.url);
						}
						else
						{
							Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrebex.online13.extra.FROM_URI", item13.url);
							startService(intent);
						}
					}
				}

				break;

			// Both play entries go through playTrack with the row index.
			case AUDIO_CONTEXT_MENU_PLAY_URL:
			case AUDIO_CONTEXT_MENU_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.sendEvent("Audio", "Play", "Audio71854");
				break;

			// Pause and stop act only when the service plays this playlist and the row is
			// playable.
			case AUDIO_CONTEXT_MENU_PAUSE:

				if ((audioService != null) && (playlist != null))
				{
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// isPlayableAt decides whether the row counts as the current track.
					boolean isCurrentTrack = playingCurrentPlaylist && playlist.isPlayableAt(index);

					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			case AUDIO_CONTEXT_MENU_STOP:

				if ((audioService != null) && (playlist != null))
				{
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = playingCurrentPlaylist && playlist.isPlayableAt(index);

					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			// Rewinds a track: the current track is sought to 0 and its stored progress reset,
			// while another row only has its stored progress reset, which needs the cache service.
			// The list is redrawn when anything was reset.
			case AUDIO_CONTEXT_MENU_RESET_TRACK:

				boolean resumeWithCurrent = false;

				if ((audioService != null) && (playlist != null))
				{
					boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean isCurrentTrack = playingCurrentPlaylist && playlist.isPlayableAt(index);

					// startIndex 0 and playOnLoad false keep the service from starting playback on
					// its own.
					if (isCurrentTrack)
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
						}

						resumeWithCurrent = true;
					}
					else
					{
						// For a row that is not playing, only the cache service's stored progress
						// can be reset.
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
							resumeWithCurrent = true;
						}
					}

					if (resumeWithCurrent)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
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
	 * Starts SetRingtoneService for one track and sound type after checking that external storage
	 * is mounted, a playlist exists and the index is valid. Live streams are rejected, and a
	 * ringtone is rejected on a device without telephony; each rejection shows a toast naming the
	 * sound type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();

		// MEDIA_MOUNTED means external storage is mounted with read and write access.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.hasIndex(trackIndex))
				{
					item = playlist.get(trackIndex);
				}

				if (item != null)
				{
					// A live stream has no file to copy, so it is rejected for every sound type.
					if (item.trackType.isLiveStream())
					{
						String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					boolean hasTelephony = hasTelephony();
					boolean setRingtone = (ringtoneType == RingtoneManager.TYPE_RINGTONE);

					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed without it.
					if (!hasTelephony && setRingtone)
					{
						String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	/**
	 * Reports whether the device has a phone radio; a null TelephonyManager counts as present and
	 * PHONE_TYPE_NONE as absent.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = false;

		if (telephonyManager == null)
		{
			hasTelephony = true;
		}
		else
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}


	/**
	 * Stores the pending action and asks the user to open the system write-settings page for this
	 * package; that page returns with request code 50 to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package name in the data URI opens the settings page for this app
						// only.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrebex.online13"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), permissionClickListener, cancelClickListener);
	}


	/**
	 * Maps a RingtoneManager type to its display name for toasts; callers here pass only the three
	 * handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameResId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;

			// Any other type throws IllegalArgumentException with the value in the message.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		String result = getString(typeNameResId);
		return result;
	}


	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.sendEvent("Audio", "Play", "Audio71854");
		}
	}


	/**
	 * Selects a track and asks the audio service to play it.
	 *
	 * @param index     The track index in the playlist.
	 */
	private void playTrack(int index)
	{
		// The current index is set before the playlist is handed to the service, so the service
		// receives it already selected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi write the new service title,
			// since its title condition checks for a null view.
			trackTitleView = null;

			// When not bound the same play intent is used to bind again; when bound the bar is
			// refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Stores the text in statusText even when the view is missing, so it is saved and compared
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}


	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}


	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}


	/**
	 * Updates the seek bar and current time once a second while the service is playing, reposting
	 * itself; once playback stops it stops rescheduling until updatePlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();

					String positionText;

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						positionText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(currentPosition);
						positionText = "0:00";
					}

					setCurrentTime(positionText);

					// The repost happens only while playing, so a pause ends the loop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};


	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elrebex.online13.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist with
	 * the stored modes, sync it into the service and refresh the list; NOT_LOADED starts an
	 * expansion; ERROR stops the progress only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Captured before the playlist is replaced: true when the service has no playlist
				// or one that matches the old one. For example, a service with a null playlist
				// gives true, so it receives the new list below.
				boolean playing_current_playlist;
				playing_current_playlist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio71854_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager.
					savePlaylist();

					if (playing_current_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so one is built from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED, without saving (the expansion was asked to save) and
				// ending with the progress stopped.
				boolean playing_current_playlist;
				playing_current_playlist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio71854_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing_current_playlist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stops the progress even when no expanded playlist was available.
				stopRefreshProgress();
			}
			else if ("com.elrebex.online13.Audio71854.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name comes as a string extra; a missing one is ignored.
				String statusName = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Applies audio service broadcasts to the transport bar. Every broadcast is ignored while the
	 * service plays another playlist, so the bar only reflects this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Checked before the action, so state, position, text and error broadcasts are all
			// skipped for other playlists.
			boolean playing_current_playlist = isPlayingCurrentPlaylist();

			if (!playing_current_playlist)
			{
				return;
			}

			if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.elrebex.online13.extra.STATE");
				intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState)
				{
					// Preparing shows the new title and the pause button and resets the position
					// to "0:00".
					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// Stopped resets the bar and clears the title unless it already shows
					// no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// For example, a status of "Song" is cleared to "", while no_track stays.
						boolean clearTitle = ((statusText != null) && !statusText.equals(getString(R.string.no_track)));

						if (clearTitle)
						{
							setTrackTitle("");
						}

						break;

					// Playing does a full refresh, which also restarts progressRunnable.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}

						break;

					default:
						break;
				}

				// Every state change redraws the list so row states follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while the seek bar is cached.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked when the service is stopped
				// and the bar shows something other than no_track, matching the Stopped case.
				if ((text == null) || (text.length() == 0)) text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) text = "";
				setTrackTitle(text);
			}
			else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.elrebex.online13.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a null message changes nothing.
				String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * Group ids for the long-press menu; 1 to 3 also serve as permission request codes in
	 * setMediaWithPermission and onRequestPermissionsResult.
	 */
	private static final int AUDIO_CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
	private static final int AUDIO_CONTEXT_MENU_PLAY_NOW = 11;
	private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_REMOVE_DOWNLOAD_REQUEST = 13;
	private static final int AUDIO_CONTEXT_MENU_PLAY_URL = 14;
	private static final int AUDIO_CONTEXT_MENU_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_RESET_TRACK = 18;
	private static final int AUDIO_CONTEXT_MENU_DELETE = 19;

	/**
	 * The file name passed to the playlist manager for load, save and expand.
	 */
	private static final String PLAYLIST_FILENAME = "Audio71854_playlist.json";

	/**
	 * Keys written by saveListState to the activity's own preferences; updateRecyclerView reads
	 * listIndex back.
	 */
	private static final String PLAYLIST_LIST_INDEX_KEY = "listIndex";
	private static final String PLAYLIST_PLAYER_STATE_KEY = "playerState";
	private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";


	/**
	 * Sets the transport bar colours. -1 takes the active colour from the toolbar theme's primary
	 * text colour, any other value is used as is; the inactive colour is the theme's secondary
	 * text colour, defaulting to the active one. If the theme attribute does not resolve, -1
	 * leaves the previous active colour in place.
	 */
	private void applyThemeColors(int color)
	{
		// For example, onCreate passes -1, while onToolbarSwatchReady passes the swatch text
		// colour.
		if (color == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
			}
		}
		else
		{
			activeColor = color;
		}

		// Starting from the active colour means inactive equals active whenever the theme
		// attribute does not resolve.
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// getSecondaryTextColor takes the active colour as its fallback.
		if (themeResId != 0) inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResId), activeColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);

		if (playImageView != null)
		{
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
		{
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);

		if (prevImageView != null)
		{
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView) findViewById(R.id.next);

		if (nextImageView != null)
		{
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive colour; the indicator updates retint them from
		// the current modes.
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeView = (TextView) findViewById(R.id.time_total);

		if (timeView != null)
		{
			timeView.setTextColor(activeColor);
		}
	}


	/**
	 * A swatch colour other than -1 paints the controls background; the text colour, which may be
	 * -1, is then passed to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor)
	{
		// -1 means no swatch, so the background is left unchanged.
		if (toolbarSwatchColor != -1)
		{
			this.toolbarColor = toolbarSwatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}


	/**
	 * Handles the transport bar buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play hands the activity playlist to the service and starts it at the playlist's
				// current index, or at 0 when there is no playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// The index comes from the activity playlist, which prev and next move
						// while the service is not playing it.
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.sendEvent("Audio", "Play", "Audio71854");
					}

					break;

				case R.id.pause:
					if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					break;

				case R.id.stop:
					if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;

				// Previous goes to the service only while it plays this playlist; otherwise it
				// moves the selection in the local playlist and redraws the rows.
				case R.id.prev:

					if (isPlayingCurrentPlaylist())
					{
						final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;

				// Next works like previous, advancing the local playlist with reason MANUAL when
				// the service is not playing it.
				case R.id.next:

					if (isPlayingCurrentPlaylist())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;

				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;

				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();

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

				default:
					break;
			}
		}
	}


	/**
	 * Reuses one Toast instance, so each message replaces the previous text; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Created on first use with empty text; setText then sets the message before show.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
