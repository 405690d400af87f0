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
import android.content.res.AssetManager;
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
 * Implements three callbacks: View.OnClickListener for the control bar buttons, and the
 * PlaylistAdapter track click and context menu listeners, so the adapter reports row taps and asks
 * this activity to fill each row's context menu.
 */
public class Audio71869 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing this activity and a fixed style name.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Starts at -1 and is replaced once in onCreate by AppNames.getAppNameId; the stored value is
     * later handed to AppNames.getName when the share text has nothing else to name.
     */
    int fallbackColor = -1;						// Passed to AppNames when building the share text

    private ImageButton playButton;				// Overlaid control buttons
    private ImageButton pauseButton;
    private TextView trackTitleView;			// Now Playing information

    /**
     * Set only by onToolbarSwatchReady when the swatch color is not -1, and then applied to the
     * music controls background.
     */
    private int toolbarColor;					// Toolbar (background) color
    /**
     * Starts at a fixed ARGB value and is overwritten by applyThemeColors with the toolbar theme's
     * primary text color or the swatch text color; it tints the buttons and time texts, and the
     * shuffle and repeat indicators when a mode is switched on.
     */
    private int normalColor = -536870913;		// Normal color for toolbar icon
    /**
     * Recomputed by applyThemeColors from the toolbar theme's secondary text color, falling back
     * to normalColor; it tints the shuffle and repeat indicators when the mode is off.
     */
    private int activeColor = -536870913;		// Active color for toolbar icon
    private boolean serviceBound = false;		// True while bound to the AudioService
    /**
     * Keeps onStart from issuing a second bindService while an earlier bind is still connecting;
     * onStop clears it together with serviceBound after unbinding, so the next onStart binds
     * again.
     */
    private boolean bindRequested = false;		// True once a bind to the AudioService was requested
    /**
     * Receives the AudioService through the ServiceBinder once a bind completes, then reconciles
     * the displayed playlist with whatever the service already holds before any requested
     * auto-play starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's serviceRef; the checks that follow test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that the service can be queried, the seek bar, times, title and play/pause
            // buttons are refreshed; before the bind completes they show the idle 'no track'
            // state.
            refreshPlaybackUi();
            isDebugLoggingEnabled();

            // If it's active but paused, blink the current time
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciling needs both the displayed playlist and the service; if the playlist has
            // not arrived yet, PlaylistManagerReceiver syncs it with the service when the manager
            // delivers it.
            if (null != playlist && null != audioService)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist was loaded earlier, possibly by another screen, so
                // it is adopted only when matches() says it is the same list as the one displayed.
                if (null != servicePlaylist &&
                    0 != servicePlaylist.size())
                {
                    // If the "service playlist" is the same one on which we're
                    // running, use it...
                    if (playlist.matches(servicePlaylist))
                    {
                        // Taking the service's own object means index and playback state changes
                        // made by the service show up in this list without copying.
                        playlist = servicePlaylist;

                        // Always start a new track from the start
                        audioService.startIndex = 0;
                        // refreshCacheState always returns false, so the service is told not to
                        // play on load.
                        audioService.setPlayOnLoad(refreshCacheState());
                        refreshCacheState();

                        // The adapter is pointed at the adopted object so the rows render the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // No service playlist, so just use the UI playlist
                    audioService.setPlaylist(playlist);
                    // With no or an empty service playlist, the displayed list is handed to the
                    // service so later play, next and previous commands act on it.
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(refreshCacheState());
                }
                refreshCacheState();

                // Check for auto-play
                if (autoPlayTrack >= 0)
                {
                    // An explicit track index from the launching intent wins over autoPlayPending;
                    // both are reset after use so a later reconnect does not start playback a
                    // second time.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Auto-play without a specific index starts from the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat buttons
            updateShuffleIcon(getShuffleMode());
            // getRepeatMode and getShuffleMode read the stored preferences first, so the icons
            // show the saved modes even if the service's playlist carries other ones.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound; // Cache service connection...
    /**
     * On connect it selects the shared cache file, passes the per-activity cache file name to
     * mergeAndDelete, and starts a fresh CacheUpdateTask to reconcile cache records with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71869_cache.dat");
            refreshCacheState();
            // A new task is built on every connect because an AsyncTask instance can execute only
            // once; owner is set before execute so doInBackground can reach this activity's
            // playlist and services.
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio71869.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // The track info loader field is dropped along with the cache connection.
            trackInfoLoader = null;
            refreshCacheState();
        }
    };

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * the field is null, and onStop unregisters and nulls it, which keeps registration one-to-one
     * across start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;   // Audio receiver
    private SetRingtoneReceiver setRingtoneReceiver;     // Ringtone receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Hold the sound type code (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * waiting for a permission answer; -1 means nothing is pending, and both are reset once the
     * request completes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;  // Player type preference

    /**
     * The list shown in the RecyclerView; it can be replaced by the playlist manager's result or
     * by the service's matching list, and it stays null until a playlist is built or delivered, so
     * most methods test it first.
     */
    private Playlist playlist;                  // Playlist to display

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    private SeekBar seekBar; // Audio timer
    private TextView currentTimeView;   // Current audio position as text
    private TextView totalTimeView;     // Total audio time as text
    private boolean blinkVisible = false;           // Makes text appear and disappear
    /**
     * Each time the Blinker runs this Runnable the current-time label flips between visible and
     * invisible, used while playback is paused; stopBlinking forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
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

    /**
     * Finds the current-time view on first use and caches it; if the layout has no such view the
     * text is dropped without error.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * When currentTimeView was never looked up nothing is done, because the blink Runnable also
     * skips a null view and so never hid anything.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState, restored
     * in onCreate and applied in onPrepareDialog; new track info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; it is saved with the
     * instance state so a recreated activity fills the dialog again in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra; consumed by refreshList or
     * onServiceConnected, whichever can start it first.
     */
    private int autoPlayTrack = -1;         // Index of track to auto-play
    private boolean autoPlayPending;        // True for auto-play without specifying a track
    private int displayRotation = -1;
    /**
     * A Handler built with no arguments uses the looper of the thread creating the activity, the
     * main thread, so Runnables posted by showTrackInfo and the lookup error paths touch views on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the Refresh item only while
     * it is set.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner should run once the menu item exists: updateRefreshMenu
     * sets it while refreshMenuItem is still null, and onCreateOptionsMenu replays it; it is also
     * saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Non-null only after onCreateOptionsMenu kept the Refresh item.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when Playlist.isExpandable finds tracks needing expansion; it decides whether the
     * playlist comes through the playlist manager, is saved in onStop and is reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the entries added in populateContextMenu and the actions taken in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;       // (set to false to hide the "Share" option)
    private boolean showShareIcon = true;       // (set to false to hide the "Share" toolbar button)

    /**
     * Polls the service once a second while audio plays: it moves the seek bar and the time label,
     * then reposts itself on the seek bar only if the service still reports playing, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when the service has no position; the label then
                    // shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar view queues the next tick on the main
                        // thread one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLoggingEnabled();
            }
        }
    };

    private static boolean shouldRefreshControls()
    {
        return true;
    }

    private static boolean isDebugLoggingEnabled()
    {
        return false;
    }

    private static boolean shouldUpdateNowPlaying()
    {
        return true;
    }

    private static boolean refreshCacheState()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path that service
     * maps the name to exists on disk; any missing piece counts as absent, which makes
     * CacheUpdateTask clear the downloaded flag.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks in order external storage, the playlist, the item, live stream and telephony before
     * starting SetRingtoneService; each failed check shows its own toast and nothing else happens.
     * The copying itself is done by the service, whose outcome broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // If the SD card is mounted then set the desired audio item as
        // a ringtone...
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (null != playlist)
            {
                // Make sure the playlist item is good
                AudioItem item = null;
                // hasIndex guards the lookup, so an index outside the current list ends in the
                // 'could not get selected item' toast instead of an exception.
                if (playlist.hasIndex(index))
                {
                    item = playlist.get(index);
                }
                if (item != null)
                {
                    final String folderName = playlist.folder;

                    // Live streams are refused, with getRingtoneTypeName filling the sound type
                    // into the message.
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType)
                    {
                        // Only the ringtone type needs a phone: notification and alarm sounds are
                        // still allowed on devices that hasTelephony reports as having no phone
                        // radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Launch the set-ringtone service
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The whole item is passed together with the playlist folder; the type
                        // extra is the RingtoneManager constant, not the 1–3 code used by the
                        // permission flow.
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.AUDIO_FOLDER", folderName);
                        ringtoneIntent.putExtra("com.elrebex.online13.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when canWriteSettings is false: after the user confirms, it opens the system screen for
     * changing system settings for this package with request code 50, and onActivityResult resumes
     * from the saved pending code and index. Declining or cancelling clears the pending pair so
     * that result leads nowhere.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        // Remember which request we're trying to set up, for when the activity resumes
        pendingRequestCode = type;
        pendingRequestArg = index;

        // Show a confirmation dialog and then request...
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // showConfirmDialog attaches this same listener to both buttons, so which
                        // is what tells OK from Cancel.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elrebex.online13"));
                                startActivityForResult(intent, 50); // WRITE_SETTINGS request code
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Second stage after WRITE_SETTINGS: with storage permission already granted it sets the sound
     * at once; otherwise it asks for WRITE_EXTERNAL_STORAGE using the type as request code, so
     * onRequestPermissionsResult can map the code back to the sound. For example, choosing Alarm
     * on row 4 leaves pendingRequestCode 3 and pendingRequestArg 4 until the result for request 3
     * calls setAsRingtone(4, TYPE_ALARM).
     */
    private void requestWriteAndSet(int type, final int index)
    {
        pendingRequestCode = type;
        pendingRequestArg = index;

        // Check manifest permissions...
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If we should explain it to the user then...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show a confirmation dialog and then request...
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                        switch(which)
                                        {
                                        	case DialogInterface.BUTTON_POSITIVE:
                                        		// This runs later, from the dialog, so the stored
                                        		// pendingRequestCode supplies the same 1–3 request
                                        		// code that type had.
                                        		ActivityCompat.requestPermissions(Audio71869.this,
                                        		                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                  pendingRequestCode);
                                        		break;
                                        	case DialogInterface.BUTTON_NEGATIVE:
                                        	default:
                                        	    pendingRequestCode = -1;
                                        	    pendingRequestArg = -1;
                                        	    break;
                                        }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingRequestArg = -1;
                                      }
                                  });
            }
            else
            {
                // Else just request permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending pair below.
            switch (type)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions writing system settings is
     * granted through the manifest, so true is returned.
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
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as phone-less; that hides the Ringtone menu entry and makes
     * setAsRingtone refuse the ringtone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Expanding the Refresh item's action view starts the spinner; if the menu is not created yet,
     * the request is parked in progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the parked request, so a menu
     * created later does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Binds the current playlist to the RecyclerView, scrolls to the last saved position and
     * starts any deferred auto-play. Auto-play starts only when the service is stopped, or paused
     * on a different playlist, so returning here does not interrupt audio that is playing or
     * restart this list's paused track.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        // Make sure we have an adapter attached
        if (null == recyclerView.getAdapter())
        {
            // The first call creates the adapter; later calls only swap its playlist, keeping the
            // adapter instance.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71869));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Position the list based on previous play
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row that savePlaybackState wrote in onPause or
            // before a refresh; 0 when nothing has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested auto-play if the service is idle
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // samePlaylist decides whether a paused service belongs to this list: a paused
                // foreign list is replaced, a paused own list is left for the user to resume.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The index is consumed even when playback was not started, so the request is
                // tried at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Makes index the playlist's current item, hands the whole playlist to the service and starts
     * it with a play-action intent carrying the index. The adapter lookup only confirms that a row
     * exists there; with no item or no service nothing is sent, although the playlist's current
     * index has already moved.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (null != adapter)
        {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null && audioService != null)
        {
            // Every explicit play installs this playlist in the service, replacing whatever it was
            // playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            // Using startService keeps the service running after onStop unbinds, which a bind
            // alone would not do.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the connection is down, the same intent is used to bind again, and
            // onServiceConnected then refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Preference file, opened by name, that stores the shuffle and repeat modes written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.elrebex.online13.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }


    /**
     * The stored preference wins, defaulting to OFF when nothing was saved. getString is given
     * that default, so valueOf receives a name whenever getPrefs returns a file, and the playlist
     * and service fallbacks below apply only when getPrefs returns null. A stored name that is not
     * a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode: the stored mode, SEQUENTIAL by default, with the playlist or
     * service only consulted when no preference file is available; an unknown stored name throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Both buttons share one click listener, which must switch on which; a back press or outside
     * touch goes to cancelListener instead, so callers reset their pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE tints the indicator with normalColor; SEQUENTIAL and any other value reapply the
     * shuffle drawable and tint it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the displayed playlist and, separately, to the service's playlist, which
     * may be a different object. Switching to SHUFFLE reshuffles the displayed list; the service
     * list is reshuffled only when there is no displayed list or it does not containAll of it. The
     * mode is then committed to preferences, where getShuffleMode and later playlist loads read
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Changing to shuffle mode always reshuffles the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Reshuffle the service playlist unless it already has the same play order
            // as the UI playlist...
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                ((playlist != null) ? !servicePlaylist.containsAll(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the shuffle mode...
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes the preference before returning, so the next getShuffleMode, for
                // example in onPrepareOptionsMenu, reads the new value.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat drawable in activeColor; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS keeps the plain one, both tinted normalColor, so the drawable is
     * what tells the two active modes apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its setRepeatMode call rather than
     * by editing the service's playlist, then mirrored on the displayed playlist and committed to
     * preferences.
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

        updateRepeatIcon(mode);

        // Save the repeat mode...
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause appears only when hasStarted is true and the
     * service is on the displayed playlist, so while another playlist plays this screen still
     * offers play.
     */
    private void updatePlayPauseButtons(boolean hasStarted)
    {
        // Show either the Play or the Pause button
        final boolean canPause = hasStarted && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (canPause)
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
            if (canPause)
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
     * Completion path of a track info lookup, given the item and its stream metadata. The pending
     * task and item are cleared first, so a state save afterwards no longer records a lookup in
     * progress; the dialog work is posted to handler so it runs on the main thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem track,
                               final StreamMetadata metadata)
    {
        // The task is complete
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog dismisses the 'getting track info' dialog and discards it, so
                    // the next showDialog(DIALOG_PROGRESS) creates a fresh one.
                    removeDialog(DIALOG_PROGRESS);

                    StringBuilder strBuffer;
                    String shoutcast = "";
                    // A null metadata object or the very instance returned by
                    // StreamMetadata.empty() (compared by identity) means only the item's own
                    // title is shown and the stream section stays empty.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = track.title;
                    }
                    else
                    {
                        // eol is the platform line separator from the system properties.
                        String eol = System.getProperty("line.separator");

                        // (append the stream title when there is one)
                        if (metadata.getTitle().length() > 0)
                        {
                            // The stream's current title goes two line breaks below the item
                            // title, leaving a blank line between them.
                            trackInfoTitle = track.title + eol + eol + metadata.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // Builds five lines from formatted string resources: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        strBuffer = new StringBuilder();
                        strBuffer.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        strBuffer.append(eol);
                        strBuffer.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        strBuffer.append(eol);
                        strBuffer.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        strBuffer.append(eol);
                        strBuffer.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        strBuffer.append(eol);
                        strBuffer.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = strBuffer.toString();
                    }

                    // Artist, album and year are set empty on both paths here, which makes
                    // onPrepareDialog hide those three sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // New info always opens scrolled to the top; showingTrackInfo lets
                    // onPrepareDialog fill the fields and is saved across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label records whether the track's URL differs from lastBadHtml.
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", isNewHtml(track.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml, so a stream whose URL was stored there
     * skips the metadata request and shows its info with empty metadata.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    private static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Preference keys in the getPrefs file; the shuffle key's string differs from its field name,
     * and changing either string leaves previously saved values unread.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Last text given to setTrackTitle, kept even when the view is missing and saved across
     * recreation; comparisons with the 'no track' string decide whether the title may be replaced
     * or cleared.
     */
    private String statusText;

    /**
     * Declared volatile so a value written on another thread is visible to isNewHtml; it is saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so a recreated activity
     * restarts the lookup, and cleared when a lookup completes, fails, is cancelled or the
     * activity is destroyed.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info shows from the top of the dialog.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
     */
    void dismissTrackInfoPopup()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }
    /**
     * Only the most recent CacheUpdateTask is tracked, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    private TrackInfoTask trackInfoLoader;
    /**
     * Set in onServiceConnected and nulled only in onDestroy, so it can still refer to the service
     * after onStop unbinds.
     */
    private AudioService audioService;

    /**
     * Handles the playback service's local broadcasts, but ignores every action while the
     * service's playlist does not match the displayed one, so playback from another screen does
     * not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Switch on intent type
            String action = intent.getAction();

            // If the current playlist is not playing, don't change the UI
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            else if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action))
            {
                // Switch on the service state
                String state = intent.getStringExtra("com.elrebex.online13.extra.STATE");
                intent.getIntExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);

                // valueOf needs a valid PlaybackState name: a missing state extra throws
                // NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is loading: its title is shown, pause is offered and the
                    // position resets to zero without waiting for a position broadcast.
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
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped looks the seek bar up itself, since onStop nulls the field; the
                    // title is cleared unless it is null or already reads 'no track'.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration and position from the service, and
                    // refreshPlaybackUi restarts the once-a-second updater.
                    case Playing:
                        shouldRefreshControls();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused offers play and blinks the current time until a later state calls
                    // stopBlinking.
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

                // Tell the adapter to notify the items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row appearance depends on playback state, so every state change redraws all
                // rows.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until refreshPlaybackUi or a Stopped broadcast has
                // found the seek bar.
                if (null != seekBar)
                {
                    int currentPosition = intent.getIntExtra(
                            "com.elrebex.online13.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                }
                else
                {
                    isDebugLoggingEnabled();
                }
            }
            else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to 'no track'; a non-empty one becomes empty while the
                // service is stopped and the title currently shows something other than 'no
                // track'.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.elrebex.online13.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.elrebex.online13.broadcast.ERROR".equals(action))
            {
                // Show the error message, if any...
                String errorMessage = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                // An error message replaces the title line until the next title change.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered for the ringtone service's two outcome actions; neither outcome changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elrebex.online13.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone was set. Nothing more to do...
            }
            else if ("com.elrebex.online13.SetRingtoneService.ERROR".equals(action))
            {
                // An error occurred...
            }
        }

    }

    /**
     * Called with a freshly delivered playlist. If the service holds a matching but different
     * list, the new list's current index is taken from the service list; only when that index is
     * -1 or points at another item than the service's current one is the playing item searched in
     * the new list, by item and then by URL. For example, the service at index 2 on the playing
     * item gives the new list index 2; if index 2 holds another item and indexOf finds the playing
     * one at 5, the new list gets 5. A non-matching service list returns early and keeps its own
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.isSameList(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The index the service list reports as current, possibly -1.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the service is on a different item, or there is no current item,
                    // find where the service item is in the new list
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.get(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                // Fall back to a matching URI
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only an index accepted by hasIndex is applied; otherwise the new list keeps
                    // its own current index.
                    if (newPlaylist.hasIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets rows show the right state before the next
                // broadcast; savePlaybackState later stores this same field.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist this simply installs the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the stored shuffle and repeat modes, sync it with the service and
     * redraw; NOT_LOADED starts an expansion, and errors matter only for expansion, where the
     * spinner stops.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            // Switch on intent type
            String action = intent.getAction();
            if ("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old displayed list: true when the service exists and holds
                // either no playlist or one matching it, meaning the service follows this screen;
                // a service on another playlist is left alone.
                boolean transitioning = true;
                if (null == audioService ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    transitioning = false;
                }

                // Reset repeat and shuffle modes in case the user selected non-default
                // values after the file was last saved...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static holder rather than the intent;
                // null means nothing usable was produced and the broadcast changes nothing.
                Playlist loadedPlaylist = Audio71869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list view with the loaded playlist
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved again so the file carries the re-applied modes; the
                    // EXPANDED branch does not save, since the expand request already sets
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (transitioning)
                    {
                        // The service receives the very object now shown in the list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshControls();

                    // Update Now Playing and time
                    refreshPlaybackUi();
                    isDebugLoggingEnabled();

                    // If it's active but paused, blink the current time
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }

                    refreshCacheState();
                }
            }
            else if ("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the playlist is missing or expired then re-expand it...
                expandPlaylist();
            }
            else if ("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as the LOADED branch, without the extra save, and the
                // spinner stops whether or not a playlist was delivered.
                boolean transitioning = true;
                if (null == audioService ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    transitioning = false;
                }

                // Reset repeat and shuffle modes in case the user selected non-default
                // values after the file was last saved...
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71869_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the list view with the loaded playlist
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (transitioning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshCacheState();
                }

                // Either way, stop the refresh animation
                stopRefreshAnimation();
            }
            else if ("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do...
            }
            else if ("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // If it was an expansion error then stop the refresh animation...
                String pmStatus = intent.getStringExtra("com.elrebex.online13.PlaylistManager.extra.STATUS");
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has a visible
                // effect, stopping the refresh spinner.
                if (null != pmStatus)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(pmStatus);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheState();
        }
    }

    /**
     * Background pass over every playlist item that reconciles cache records with the files on
     * disk and with what the service plays, returning whether any record changed so onPostExecute
     * redraws the list once. owner must be set before execute; the loop tests isCancelled for each
     * item, so onStop's cancel ends it between items.
     */
    final class CacheUpdateTask extends AsyncTask
    {
		Audio71869 owner;

        @Override
		protected final Object doInBackground(Object... items)
        {
            Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;

			if (ownerPlaylist != null && owner.audioCacheService != null)
            {
                // Both conditions are read once per pass; when storage is unreadable every
                // downloaded record is treated as missing its file.
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean online = NetworkState.isCachingAllowed();

                if (owner.audioService != null)
                {
                    // isPlaying here means the service is on this playlist, not that audio is
                    // sounding; updateItem is the service's current item in that case and
                    // AudioItem.empty() otherwise.
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem updateItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null)
                        {
                            String lookupUri = item.url;
                            boolean itemPlaying = item.isSameTrack(updateItem);

                            // Check cached (downloaded) items. Clear the state if the file is gone
                            if (owner.audioCacheService.isInCache(lookupUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(lookupUri);
                                // A record flagged downloaded keeps the flag only while storage is
                                // readable and its file exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReadable && owner.cacheFileExists(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(lookupUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record whose state is DOWNLOADED but whose flag is unset
                                    // gets the flag when the file exists, or is reset to NONE when
                                    // it does not; either outcome counts as a change.
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(lookupUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(lookupUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Start queued downloads, and stop items that are no longer playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only while caching is allowed and
                                // the item is cacheable and not a live stream.
                                if (online && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
										owner.audioCacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                         (!isPlaying || !itemPlaying))
                                {
									// A record marked PLAYING or STREAMING for an item the service
									// is not on, or while another playlist is in the service, is
									// set to STOPPED.
									owner.audioCacheService.setStatus(lookupUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Update the state for the current item
                            if (isPlaying && itemPlaying)
                            {
                                // The service's current item follows the player: STREAMING or
                                // PLAYING while audio plays, depending on isStreaming, PAUSED when
                                // paused, and any other state leaves the record untouched through
                                // continue.
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(lookupUri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // AudioService not running: only check the cached files
                    int itemCount = owner.playlist.size();
                    // Without a bound playback service only the file checks run, with the same
                    // rules as above; queued downloads and play states are left as they are.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null)
                        {
                            String lookupUri = item.url;

                            if (owner.audioCacheService.isInCache(lookupUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(lookupUri);
                                if (cacheItem.downloaded)
                                {
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(lookupUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageReadable && owner.cacheFileExists(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(lookupUri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(lookupUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
			}
			else if (owner.playlist != null)
			{
				AudioCacheService acs = owner.audioCacheService;
			}

            return (new Boolean(updated));
		}

		@Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // Redraws only when a record changed and the list view still exists.
            if (!isCancelled() && updated && owner.recyclerView != null)
            {
                // Tell the adapter to notify the items
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

	/**
	 * Called from onPause and before a manual refresh: writes the first fully visible row for
	 * refreshList to scroll back to, plus the playlist's playback state name and current index, in
	 * one commit. Nothing is written when there is no layout manager.
	 */
	private void savePlaybackState()
    {
        if (null != layoutManager)
        {
            final int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example with an empty list, and that case is stored as row 0.
            int listIndex = (firstVisiblePosition != RecyclerView.NO_POSITION) ? firstVisiblePosition : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the last text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String textContent)
    {
        // Note the last text displayed...
        statusText = textContent;

        // Update the visible text
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(textContent);
        }
    }

    /**
     * Empty or null messages are ignored; others replace the text of the single reused Toast and
     * show it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * Content of the track info dialog, written by showTrackInfo, read by onPrepareDialog, and
     * saved and restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds a playlist through PlaylistExpander with the key, AUTOMATIC type, current modes and
     * this class name as id, publishes it as the manager's current playlist, and starts the
     * manager's EXPAND action with the resource array ids for files, titles, descriptions and
     * types. PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or on an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.elrebex.online13.Audio71869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71869_PlaylistManager.class);

        // Start the playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio71869/playlist_497626_529499_71869";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The current playlist is set before startService, so it is in place when the EXPAND
        // intent is handled.
        Audio71869_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71869_track_files);
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71869_track_titles);
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71869_track_descriptions);
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71869_track_types);
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71869_playlist.json");
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        updateRefreshMenu();
    }

    /**
     * Asks the manager to load the saved JSON file with a maximum age; PLAYLIST_NOT_LOADED, which
     * the receiver treats as missing or expired, leads to expandPlaylist, and onCreate passes 0 to
     * take that path.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent expanderIntent = new Intent("com.elrebex.online13.Audio71869.PlaylistManager.action.LOAD", null, this, Audio71869_PlaylistManager.class);
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71869_playlist.json");
        expanderIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expanderIntent);
    }

    /**
     * Publishes the displayed playlist as the manager's current one before starting SAVE, so the
     * manager writes this list; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.elrebex.online13.Audio71869.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71869_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", "Audio71869_playlist.json");
        Audio71869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Re-reads everything from the service: when it is on the displayed playlist the seek bar is
     * enabled with the duration as maximum, position and total are shown, a missing title is
     * filled and the updater runs while playing; otherwise every control returns to the idle 'no
     * track' state. The seek bar is looked up afresh on each call because onStop nulls it.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // If we're playing the playlist that is listed in the UI...
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title only replaces a missing view, missing text or 'no track',
                    // so a now-playing or error text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationStr = "0:00";
                    // A duration of -1 means none is known, and the total reads 0:00.
                    if (duration != -1)
                    {
                        durationStr = formatTime(duration);
                    }
                    setTotalTimeText(durationStr);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second poll, which stops itself when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh. Only user drags seek,
                // and only while the service is on this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && null != audioService)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Tell the adapter to notify the items in case selection is an issue.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The central test of the class: true only with a service reference and a displayed playlist
     * that matches() the service's; it does not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * themeColor -1 means use the toolbar theme: normalColor becomes that theme's primary text
     * color, or stays as it was when no toolbar theme resolves. activeColor is the theme's
     * secondary text color with normalColor as fallback. Buttons, title and times get normalColor
     * and both mode indicators activeColor, until updateShuffleIcon and updateRepeatIcon tint them
     * by mode.
     */
    private void applyThemeColors(int themeColor)
    {
        // Update theme color
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            normalColor = themeColor;
        }

        // Color for the shuffle and repeat indicators
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), normalColor);
        }

        // Update control colors
        ImageView mediaButton = (ImageView) findViewById(R.id.play);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButton = (ImageView) findViewById(R.id.pause);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView mediaText = (TextView) findViewById(R.id.track_title);
        if (mediaText != null)
        {
            mediaText.setTextColor(normalColor);
        }
        mediaText = (TextView) findViewById(R.id.time_current);
        if (mediaText != null)
        {
            mediaText.setTextColor(normalColor);
        }
        mediaButton = (ImageView) findViewById(R.id.prev);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButton = (ImageView) findViewById(R.id.next);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        mediaText = (TextView) findViewById(R.id.time_total);
        if (mediaText != null)
        {
            mediaText.setTextColor(normalColor);
        }
    }

    /**
     * Sets up controls and the list, restores dialog and menu state, then obtains the playlist one
     * of three ways: built from resources at once when no expansion is needed, requested from the
     * saved file when it is, or not requested when the manager is already busy. Service binding
     * and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Prepare local communications support
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71869_activity_title);

        // Attach handlers to the fixed UI controls...
        ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from its stub here so the buttons found below exist;
        // setInflatedId(-1), which is View.NO_ID, keeps whatever id the inflated layout's root
        // already has.
        if (controlBar != null)
        {
            controlBar.setLayoutResource(R.layout.music_controls);
            controlBar.setInflatedId(-1);

            // Inflate the music controls
            View inflated = controlBar.inflate();
            if (inflated == null)
            {
                controlBar.setVisibility(View.GONE);
            }
        }

        // Attach listeners...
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

        ImageButton bPrev = (ImageButton) findViewById(R.id.prev);
        if (bPrev != null)
        {
            bPrev.setOnClickListener(this);
        }

        ImageButton bNext = (ImageButton) findViewById(R.id.next);
        if (bNext != null)
        {
            bNext.setOnClickListener(this);
        }

        ImageButton bIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bIndicatorShuffle != null)
        {
            bIndicatorShuffle.setOnClickListener(this);
        }
        ImageButton bIndicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (bIndicatorRepeat != null)
        {
            bIndicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter content changes do not alter its own
        // size, so it need not relayout itself for them.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1)
        {
            fallbackColor = AppNames.getAppNameId(this);
        }

        // Restore dialog flags, if present.
        boolean restoringTrackInfo;
        // Dialog flags and texts are restored before the playlist is requested, because the load
        // age chosen below depends on them.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If an item info task was in progress (whether or not it was *showing*!)
            // then we'll restart it...
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still running at save time counts as restoring track info even if its
            // dialog was not yet showing.
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }

            // Recover the cached track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Note the last known status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The last title is shown at once instead of waiting for the service.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (null != intent)
        {
            // If there is a track number extra then we'll
            // try to play it after loading
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No index-less auto-play is requested at startup; only the AutoPlayTrack extra can start
        // playback here.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent and its result
        // is left to PlaylistManagerReceiver.
        if (!Audio71869_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Audio71869_track_types,
                                                      R.array.Audio71869_track_files);

            if (playlistExpandable)
            {
                // With no restored dialog state the saved file is accepted while younger than
                // 86,400,000 ms (24 × 60 × 60 × 1000, the same limit onRestart computes); with
                // restored state the age 0 forces a new expansion.
                needRefresh = true;

                // Load the saved playlist; if state was restored then always re-expand...
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Build a static playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so refreshList can bind them immediately.
                expander.key = "Audio71869/playlist_497626_529499_71869";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                                                 R.array.Audio71869_track_files,
                                                 R.array.Audio71869_track_titles,
                                                 R.array.Audio71869_track_descriptions,
                                                 R.array.Audio71869_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            // During a manager run after a fresh start the flags are recomputed; after recreation
            // the restored values stand.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                          R.array.Audio71869_track_types,
                                                          R.array.Audio71869_track_files);
            }

            // An expansion in progress restarts its spinner, or parks the request until the menu
            // exists.
            if (Audio71869_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads...
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winMan.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors; onToolbarSwatchReady may recolor later with a
        // swatch text color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the bad URL, dialog visibility and
     * scroll offset, the six dialog texts, the spinner and expansion flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If a track info task was in progress (whether or not it was *showing*!)
        // then we'll restart it...
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save dialog state and scroll position
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows and its view exists;
        // otherwise the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Save the state of the menu refresh item...
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A swatch color of -1 leaves the control bar background untouched; the text color is always
     * applied, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int theColor,
                                        int textColor)
    {
        if (theColor != -1)
        {
            toolbarColor = theColor;

            // The color is valid, so change the "music controls", too...
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Either way, update the icon colors...
        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String eventItemType = "Audio";
        return eventItemType;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71869_activity_title);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it every time showDialog runs. Track
     * info is an OK-only dialog whose OK or cancel clears showingTrackInfo; cancelling the
     * progress dialog cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the track info dialog.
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
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // If the cancel resulted from a "back click" then clean up...
                        if (trackInfoTask != null)
                        {
                            // cancel(true) may interrupt the task's thread; clearing
                            // pendingTrackItem keeps a recreation from restarting the lookup, and
                            // removeDialog discards this dialog so the next request builds a new
                            // one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return (progressDialog);
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For track info, fills the title and shows or hides five sections (artist, album, year,
     * stream statistics, description) by whether each text is non-empty. For the progress dialog,
     * this is where the lookup for pendingTrackItem starts: a metadata task for live streams, an
     * asset task for local tracks, a stream info task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update the title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String text = trackInfoTitle;
                        // An empty or null title falls back to the 'track has no title' string.
                        if (null == text || text.length() == 0)
                        {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }

                    // Update the artist
                    View headingView = null;
                    View lineView = null;
                    TextView textView = null;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, line and text views are toggled together, so an empty field leaves
                    // no heading behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update the description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out and the description's height is known.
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
                        if (null != headingView)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (null != lineView)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_PROGRESS:
            {
                // Preparing the progress dialog starts the lookup, so showing it from the context
                // menu, or the activity re-showing it after recreation, is what sends the request.
                final AudioItem track = pendingTrackItem;
                if (track != null)
                {
                    if (track.trackType.isLiveStream())
                    {
                        // A stream whose URL equals lastBadHtml skips the network fetch and shows
                        // its info at once with empty metadata.
                        if (isNewHtml(track.url))
                        {
                            // Fetch the stream metadata
                            pendingTrackItem = track;
                            MetadataTask metadataTask = new MetadataTask(new Audio71869_StreamInfoListener(this, track));
                            // The task is kept so a cancelled progress dialog or onDestroy can
                            // cancel it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { track.url });
                        }
                        else
                        {
                            showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = track;
                        final TrackInfoCallback callback = new Audio71869_TrackInfoListener(this, track);
                        // Local tracks are opened from the app's assets under the playlist folder
                        // when one is set: folder "tracks" with url "a.mp3" opens "tracks/a.mp3",
                        // while an empty folder opens "a.mp3".
                        if (track.isLocal())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            AssetManager assetManager = getAssets();
                            try
                            {
                                String assetName = track.url;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    assetName = folderName + "/" + assetName;
                                }
                                // openFd throws IOException for a missing asset, and also for one
                                // stored compressed, since only uncompressed assets have a file
                                // descriptor.
                                AssetFileDescriptor assetInfo = assetManager.openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[] { assetInfo });
                            }
                            catch (IOException e)
                            {
                                // The pending state is cleared before the fallback dialog, so a
                                // later recreation does not retry.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio71869_TrackInfoFallback(this, track));
                                }
                            }
                        }
                        else
                        {
                            // Remote, non-live tracks are probed by URL in a StreamInfoTask, kept
                            // for cancellation like the others.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { track.url });
                        }
                    }
                }
                else
                {
                    // With no item to look up, a failure Runnable is posted to the main thread and
                    // the event is recorded.
                    if (handler != null)
                    {
                        handler.post(new Audio71869_TrackInfoFailure(this));
                    }
                    Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    /**
     * Binds the playback and cache services, registers the three local receivers, then refreshes
     * the controls; onStop undoes all of this, so broadcasts only reach the screen while it is
     * started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Pick up any player preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not start it,
            // which playTrack and onClick do with startService.
            Intent bindIntent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.elrebex.online13.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the broadcast receivers, not trying to register the same receiver twice.
        IntentFilter intentFilter;
        if (null == audioServiceReceiver)
        {
            intentFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elrebex.online13.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == setRingtoneReceiver)
        {
            intentFilter = new IntentFilter("com.elrebex.online13.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elrebex.online13.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver)
        {
            intentFilter = new IntentFilter("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elrebex.online13.Audio71869.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update Now Playing and time
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Always reset this flag when leaving the activity foreground...
        retainingInstance = false;
    }

    /**
     * Tears down in order: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, forgets
     * cached views and stops the spinner. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expanded playlist unless the playlist manager already saved it
        if (playlistExpandable && !Audio71869_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel cache update if one is running
        if (cacheTask != null)
        {
            // Cancelling ends the item loop at its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService if necessary...
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister all receivers to avoid having leaks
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

        // Both views are looked up again on demand by setTrackTitle and refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;

        // Stop the "Refresh" spinner
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Coming back from the background re-checks expandable playlists: a stored EXPANDED status
     * re-expands, SAVED reloads the file if younger than one day (86,400,000 ms), and any other
     * status leaves the list as it is. Ads are reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();

            // Only reload after 24 hours!
            long maxAge = 24L * 60L * 60L * 1000L;
            PlaylistStatus status = Audio71869_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the control bar. Play always installs the displayed playlist in the service and
     * starts its current index, even if the service was on another list. Previous and next go
     * through the service only when it is on this playlist; otherwise they just move this list's
     * current item and redraw without starting playback.
     */
    @Override
    public void onClick(View v)
    {
        if (null != v)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Always load the displayed list and start its current item.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int offset = 0;
                    if (playlist != null)
                    {
                        // The current index is passed as is, including -1 when no item is current.
                        offset = playlist.getCurrentIndex();
                    }

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", offset);
                    serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71869");
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent to the service whatever playlist it is on.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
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
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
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
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle between shuffle and sequential play
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast naming
                // the new mode.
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
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 returns from the write-settings screen; the result code is not used and
     * canWriteSettings is checked again instead. If it now passes and a request is pending,
     * requestWriteAndSet continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            case 50:	// WRITE_SETTINGS request code
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    {
                        requestWriteAndSet(pendingRequestCode, pendingRequestArg);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 are the sound types from requestWriteAndSet, and a grant sets that sound
     * for pendingRequestArg. A denial, or the empty result arrays Android delivers for an
     * interrupted request, sets nothing; the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so
     * changes made with the indicator buttons appear in the menu too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat modes
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (null != menuItem)
        {
            subMenu = menuItem.getSubMenu();
            if (null != subMenu)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != modeItem)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem)
        {
            subMenu = menuItem.getSubMenu();
            if (null != subMenu)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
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
                MenuItem modeItem = subMenu.findItem(id);
                if (null != modeItem)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Let the superclass finish
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows Share as an always-visible toolbar action when showShareIcon is set, and keeps Refresh
     * only while needRefresh is true, remembering it in refreshMenuItem; a spinner parked in
     * progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // If we're showing the Share action bar item, make it an action!
        if (showShareIcon)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * handled starts true; items left unhandled go to the superclass. The shuffle submenu entries
     * set handled to false after applying the mode, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            // Share text priority: the service's current title as 'listening to', plus the URL
            // when the item is a stream; otherwise the displayed playlist's current item through
            // buildNowPlayingText; otherwise the app name. The service title is used even when the
            // service is on another playlist.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    text = audioService.getTrackTitle();
                    if (null == text || text.length() == 0 || text.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    else
                    {
                        text = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrent());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;

            case R.id.goto_current_track:
                // Scrolls to the service's current row only when the service is on the displayed
                // playlist and has a current index; otherwise a toast reports no current track.
                if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop playing audio (if the service is running)
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a displayed playlist; without one they are passed to the
                // superclass.
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // The list position is saved before expanding, so refreshList scrolls back to it when
            // PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                // Save the list position, then re-expand the playlist
                savePlaybackState();
                expandPlaylist();

                // Report the event to Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Audio", "Refresh", "Audio71869");
                Analytics.trackTrackerEvent("Audio", "Refresh", null);
                break;

            default:
                // Pass the selection upstream
                handled = false;
                break;
        }

        if (handled)
        {
            return (true);
        }
        else if (super.onOptionsItemSelected(item))
        {
            return (true);
        }

        return (false);
    }

    /**
     * Formats a share line as title followed by the non-empty artist, album and year in
     * parentheses, then appends the URL for streams; an untitled item uses its URL instead. For
     * example title "Song", album "Live" and no artist or year give "Song (Live)". The result is
     * always wrapped in the listening_to string, with an empty title for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String channel = item.artist;
                String genre = item.album;
                String year = item.year;

                boolean hasChannel = (channel != null && channel.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasChannel || hasGenre || hasYear)
                {
                    title += " (";
                    if (hasChannel)
                    {
                        title += channel;
                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasGenre)
                    {
                        title += genre;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }
            }
            else
            {
                // Fall back to the URI
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    title = item.url;
                }
                else
                {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Row menu entries carry the playlist index as item id and the action as group id: 1–3
     * ringtone, notification and alarm, 4 share, 6 track info, 11 download and play, 12 queue
     * download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached
     * file. Known groups return true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:		// Ringtone...
                    if (showRingtoneMenu)
                    {
                        // Setting a sound needs WRITE_SETTINGS first and storage permission
                        // second; each missing grant detours through its own request and resumes
                        // in onActivityResult or onRequestPermissionsResult.
                        if (canWriteSettings())
                        {
                            requestWriteAndSet(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:		// Notification...
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteAndSet(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:		// Alarm...
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteAndSet(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:		// Share...
                    if (showShareMenu)
                    {
                        if (playlist != null)
                        {
                            // The row's own item is shared, not the playing one.
                            AudioItem selectedItem = playlist.get(itemId);
                            if (selectedItem != null)
                            {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppNames.getName(this, fallbackColor));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(sendIntent);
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
                    break;

                case 6:		// Show track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.get(itemId);
                        if (trackItem != null)
                        {
                            trackItem.trackType.isLiveStream();
                            // Stores the item and shows the progress dialog, whose onPrepareDialog
                            // starts the actual lookup.
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Builds a play intent naming the track index, playlist id and manager prefix,
                // plus a nested PendingIntent that loads the saved playlist file, and hands it to
                // the cache service as the autoplay intent for the download. Live streams and
                // non-cacheable items are ignored.
                case 11:	// Download and play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.get(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code, because with flags 0
                            // an equal intent under the same code would return the existing
                            // PendingIntent with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent serviceIntent = new Intent("com.elrebex.online13.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                serviceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX", Audio71869_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                serviceIntent.putExtra("com.elrebex.online13.extra.TITLE", title);
                            }
                            Intent persistPlaylist = Audio71869_PlaylistManager.createLoadIntent(this, "Audio71869_playlist.json");
                            serviceIntent.putExtra("com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), persistPlaylist, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URL and autoplay intent starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                                    cacheIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.sendEvent("Audio", "Play", "Audio71869");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:	// Queue download
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.get(itemId);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream())
                        {
                            // Queue up a request to cache the item, without playing it after it's saved.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.url);
                            }
                            else
                            {
                                Intent intent = new Intent("com.elrebex.online13.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:	// Cancel download
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.get(itemId);
                        if (selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                case 14:
                case 15:	// Play
                    // Both play group ids go through playTrack, which installs this playlist in
                    // the service.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Audio", "Play", "Audio71869");
                    break;

                case 16:	// Pause
                    // Pause and stop act only when the service is on this playlist and the row is
                    // playable there.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:	// Stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:	// Rewind to the start
                    // When the service is on this playlist and the row is playable, the service
                    // seeks to 0 and the row URL's stored progress is reset; otherwise only the
                    // stored progress is reset, which needs the cache service. The list redraws
                    // only if something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayableAt(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                            }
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
                            }
                        }
                    }
                    break;

                case 19:	// Delete cached file
                    // Deleting goes straight to the bound cache service, or through a DELETE
                    // intent that starts it.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.get(itemId);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.elrebex.online13.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.elrebex.online13.extra.FROM_URI", selectedItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return (super.onContextItemSelected(item));
    }

    /**
     * A tapped row plays immediately; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Audio", "Play", "Audio71869");
    }

    /**
     * Adds entries only for a valid row, each with group id as the action code and item id as the
     * row index, which onContextItemSelected decodes. The track info entry needs a non-null item,
     * and the ringtone entry is left out on devices hasTelephony reports as phone-less.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu,
                                        int index)
    {
        if (playlist != null && playlist.hasIndex(index))
        {
            AudioItem item = playlist.get(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Allow showing track info on demand
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
