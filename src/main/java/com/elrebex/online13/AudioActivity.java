/*
 * Runs an audio screen on top of AndromoActivity. On creation it asks the screen's playlist
 * manager service to load the saved list. If the manager broadcasts that none was loaded, the
 * screen asks it to expand the list from the resource arrays, and the broadcast result fills a
 * RecyclerView. While started, the screen binds to AudioService and hands its list to the service
 * when the service is empty or holds a matching list; controls, the seek bar and service
 * broadcasts act only while that match holds. Preparing progress dialog 3 starts a track info
 * lookup, whose subclass callback fills the trackInfo fields and shows dialog 2.
 */
package com.elrebex.online13;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: lists its playlist (expanded from its resource arrays, kept as JSON by its
 * playlist manager), plays it through AudioService with the music controls and the menu's stop
 * and modes, and shows each track's info from the context menu. Each screen gives its file name,
 * resource ids, playlist manager and track info callbacks.
 */
public abstract class AudioActivity extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
        {

    /**
     * One static helper shared by every audio screen; isParentReachable asks it about this
     * activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Name of the saved JSON file, sent with every load, expand and save request to the manager.
     */
    private final String playlistFile;
    /**
     * Key set on the expander that expandPlaylist builds.
     */
    private final String playlistKey;
    /**
     * Resource ids of the four arrays (files, titles, descriptions, track types) that the manager
     * expands the list from.
     */
    private final int filesArrayId;
    private final int titlesArrayId;
    private final int descriptionsArrayId;
    private final int trackTypesArrayId;
    /**
     * String id used both as the toolbar title and as the analytics title.
     */
    private final int titleId;
    /**
     * Row layout handed to the PlaylistAdapter.
     */
    private final int rowLayoutId;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the service connects, and cleared on disconnect or in onStop. Every use checks it
     * for null, either directly or through isPlaylistActive.
     */
    private AudioService audioService;
    /**
     * Set to true before bindService is called, so onStart binds only once until onStop unbinds.
     */
    private boolean serviceBound;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It stays null until a manager broadcast delivers one, and
     * syncServicePlaylist and playTrack hand this same object to the service.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * One toast is reused for every mode message; showToast only changes its text.
     */
    private Toast toast;
    /**
     * Made when the activity is constructed, so posted runnables run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Text stored by the stream listeners on error codes -1 and -3. isNewTrackInfo compares a
     * stream's url with it. It is volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be open. It is saved across restarts and cleared when the dialog
     * is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; refreshTrackInfoViews does nothing
     * while it is null.
     */
    private View trackInfoView;
    /**
     * The six shown fields of dialog 2, saved in this order as one array in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context menu choice until
     * clearTrackInfo, and it is saved so that a restart resumes the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The values are only stored here and are first used in onCreate.
     */
    protected AudioActivity(String playlistFile, String playlistKey, int filesArrayId, int titlesArrayId,
            int descriptionsArrayId, int trackTypesArrayId, int titleId, int rowLayoutId) {
        this.playlistFile = playlistFile;
        this.playlistKey = playlistKey;
        this.filesArrayId = filesArrayId;
        this.titlesArrayId = titlesArrayId;
        this.descriptionsArrayId = descriptionsArrayId;
        this.trackTypesArrayId = trackTypesArrayId;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
    }

    // The screen's playlist manager: its load intent, class, prefix, current playlist and status.

    abstract Intent createLoadIntent(String filename);

    abstract Class<?> getManagerClass();

    /**
     * Prefix of the manager's action and broadcast names, for example prefix + "action.SAVE" or
     * prefix + "broadcast.PLAYLIST_LOADED".
     */
    abstract String getManagerPrefix();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Checked in onCreate, so a load or expansion already running is not started twice.
     */
    abstract boolean isManagerLoading();

    /**
     * Checked in onStop before the list is saved.
     */
    abstract boolean isManagerSaving();

    // The screen's track info callbacks.

    abstract MetadataTask.AudioListener streamListener(AudioItem item);

    /**
     * Callback for tag lookups, used by both AssetInfoTask for bundled files and StreamInfoTask
     * for other urls.
     */
    abstract TrackInfoCallback tagListener(AudioItem item);

    /**
     * Posted when a bundled file cannot be opened from the assets.
     */
    abstract Runnable unreadableFileFallback(AudioItem item);

    /**
     * Posted when dialog 3 is prepared with no item to look up.
     */
    abstract Runnable noItemRunnable();

    /**
     * Kept in a field so that onStop unbinds the same connection that onStart bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder localBinder) {
            // The binder exposes the service through serviceRef, and its value is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            // Syncing before the update lets updatePlayerState see the service holding this list
            // when the two match.
            syncServicePlaylist();
            updatePlayerState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Ends the lookup: a state save after this no longer records one in progress.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it again.
     */
    void dismissTrackInfoPopup() {
        removeDialog(2);
    }

    /**
     * Shows the track info fields in the info dialog; an empty section is hidden with its heading.
     */
    void refreshTrackInfoViews() {
        // trackInfoView is null before dialog 2 is first created; onPrepareDialog calls this again
        // once the dialog exists. A null or empty title shows the no-title string instead.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        }
    }

    /**
     * Heading, divider line and text share one visibility: VISIBLE for non-empty text, and GONE
     * for null or empty text. So an empty field leaves no bare heading in the dialog.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Called from the live-stream lookup's listener: the item's title (and the server's title
     * under it) with the server's figures, posted so the dialogs change on this thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Cleared at once on the calling thread, so a state save before the post runs does not
        // record a pending lookup.
        clearTrackInfo();
        // The dialog work is posted through the handler, so it runs on the activity's thread
        // whichever thread the listener calls from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is removed before dialog 2 is shown further down.
                removeDialog(3);
                String eol = System.getProperty("line.separator");
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
                // Compared by reference with the shared empty instance: only real server data adds
                // the status lines.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    if (metadata.getTitle().length() > 0) {
                        // Two separators leave an empty line between the titles. For example, item
                        // title Radio and server title Song give Radio, an empty line, then Song.
                        trackInfoTitle += eol + eol + metadata.getTitle();
                    }
                    // Five lines in order: online or offline, current and unique listeners, peak
                    // listeners, maximum listeners, and bitrate, each formatted from the
                    // metadata's fields.
                    trackInfoShoutcast = getString(metadata.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + eol + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners)
                            + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A stream has no tags, so these fields are emptied and their sections hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                showingTrackInfo = true;
                showDialog(2);
                // Labelled by isNewTrackInfo: a url equal to lastBadHtml logs as Invalid, any
                // other url logs as Valid.
                Analytics.trackTrackerEvent("Audio", "Show Track Info",
                        isNewTrackInfo(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * False for a null url or one equal to lastBadHtml. True otherwise, including while
     * lastBadHtml is still null.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * maxAgeMillis goes to the manager as an extra of its load intent. onCreate passes 0 while
     * track info is pending or shown, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = createLoadIntent(playlistFile);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager expands the base playlist in its slot from the four arrays and saves it.
     */
    private void expandPlaylist() {
        // The built list is put on the manager before the EXPAND request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = playlistKey;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        setManagerPlaylist(expander.build());

        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND",
                null, this, getManagerClass());
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILES_RES_ID", filesArrayId);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TITLES_RES_ID", titlesArrayId);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsArrayId);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesArrayId);
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
        // With this flag, the EXPAND request also asks for the result to be saved under
        // playlistFile.
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Hands the current list to the manager's static slot, then starts a SAVE request that names
     * the file.
     */
    private void savePlaylist() {
        setManagerPlaylist(playlist);
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE",
                null, this, getManagerClass());
        intent.putExtra("com.elrebex.online13.PlaylistManager.extra.FILENAME", playlistFile);
        startService(intent);
    }

    /**
     * A service without a list, or with this screen's list, is given this copy; the current track
     * of the service's copy is kept. A service playing another screen's list is left alone.
     */
    private void syncServicePlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // startIndex 0 and no play on load, so handing over the list does not start
                // playback.
                audioService.startIndex = 0;
                audioService.setPlayOnLoad(false);
            }
            else if (playlist.matches(servicePlaylist)) {
                // Only a separate, matching object needs the index copied, because the same object
                // already has it. For example, if the service is on track 4 of an equal list
                // loaded elsewhere, this copy moves to index 4 before replacing it.
                if (servicePlaylist != playlist) {
                    playlist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    private void refreshList() {
        // The adapter is created once; later lists only replace its data.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, rowLayoutId);
            adapter.downloadEntries = false;
            recyclerView.setAdapter(adapter);
        }
        else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * True only while the service is bound and holds a list that matches this one. Every control
     * that acts on the service checks it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The service always gets this list before the play request, so playing a track here takes
     * over from another screen's list.
     */
    private void playTrack(int index) {
        if (audioService != null && playlist != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            // The play action name comes from the service. The track index travels as an extra,
            // with player type 0 as in onStart.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", index);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
    }

    /**
     * Commands reach the service as startService intents rather than direct calls.
     */
    private void sendServiceAction(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    private void setText(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * Pause shows only while this screen's list plays (or prepares); otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The seek bar, times, title and buttons from the service; all reset while the service has
     * no track of this screen's list.
     */
    private void updatePlayerState() {
        // Without a matching list and track, duration and position are both -1. The seek bar
        // clamps them to max 0 and progress 0, while the time labels receive -1 as is.
        boolean active = isPlaylistActive() && audioService.hasTrack();
        int duration = active ? audioService.getDuration() : -1;
        int position = active ? audioService.getPosition() : -1;
        seekBar.setEnabled(active);
        seekBar.setMax(Math.max(duration, 0));
        seekBar.setProgress(Math.max(position, 0));
        setText(R.id.time_current, TimeFormatter.format(position));
        setText(R.id.time_total, TimeFormatter.format(duration));
        setText(R.id.track_title, active ? audioService.getTrackTitle() : getString(R.string.no_track));
        // A track the service is still preparing counts as playing, so pause shows during that
        // time.
        updatePlayPauseButtons(active && (audioService.isPlaying() ||
                audioService.getState() == AudioService.PlaybackState.Preparing));
        // Rows are redrawn so they reflect the new service state.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void showToast(String toastMessage) {
        // Created lazily with empty text; every later message reuses this one toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(toastMessage);
        toast.show();
    }

    // Preferences methods: the modes are kept by name in the audio screens' preferences file.

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrebex.online13.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The mode is stored by enum name. valueOf throws IllegalArgumentException for a stored
        // name that matches no constant.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Stored under the key PLAYLIST_MODE, with SEQUENTIAL as the default.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The list (which the service holds too while it plays this screen) gets the mode; a new
     * shuffle order starts with the current track.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only a switch to SHUFFLE builds a new order.
                playlist.shuffle();
            }
        }
        // commit() writes synchronously, so updateModeIndicators below reads the new mode back
        // from the preferences.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        updateModeIndicators();
        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The service gets the mode only while it plays this list; otherwise only this list and
        // the preference change.
        if (isPlaylistActive()) {
            audioService.setRepeatMode(mode);
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        updateModeIndicators();
        if (toastMessage != null) {
            showToast(toastMessage);
        }
    }

    /**
     * An indicator whose mode is off is dimmed; repeating one track has its own icon.
     */
    private void updateModeIndicators() {
        // An indicator that is off is drawn at 0.4 alpha, and one that is on at full alpha.
        findViewById(R.id.indicator_shuffle).setAlpha(
                getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? 1f : 0.4f);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        repeatView.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatView.setAlpha(repeatMode == Playlist.RepeatMode.OFF ? 0.4f : 1f);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int menuIndex) {
        // A menu is built only for a valid index. The item id carries the index back to
        // onContextItemSelected, and group 6 marks track info.
        if (playlist != null && playlist.hasIndex(menuIndex)) {
            menu.setHeaderTitle(playlist.get(menuIndex).title);
            menu.add(6, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Handles broadcasts from the audio service while it plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another list, so this screen never
            // shows that list's state.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.elrebex.online13.broadcast.STATE_CHANGED".equals(action)) {
                updatePlayerState();
            } else if ("com.elrebex.online13.broadcast.POSITION_CHANGED".equals(action)) {
                // Falls back to 0 when the extra is missing.
                int position = intent.getIntExtra("com.elrebex.online13.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setText(R.id.time_current, TimeFormatter.format(position));
            } else if ("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.elrebex.online13.extra.NOW_PLAYING_TEXT");
                // Null or empty text falls back to the no-track string.
                setText(R.id.track_title, trackText == null || trackText.length() == 0 ?
                        getString(R.string.no_track) : trackText);
            } else if ("com.elrebex.online13.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                // A null message keeps the current title.
                if (message != null) {
                    setText(R.id.track_title, message);
                }
            }
        }
    }

    /**
     * A list loaded from the saved file or expanded from the arrays takes the saved modes and is
     * shown; with none saved (or a stale one) the arrays are expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = getManagerPrefix();

            // When no list was loaded, the arrays are expanded. Expansion later broadcasts
            // PLAYLIST_EXPANDED, which is handled by the branch below.
            if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) ||
                    (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist newPlaylist = getManagerPlaylist();
                // A null slot leaves the current list on screen.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever modes the delivered list carried.
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();
                    // The service is synced before the list is drawn, so both agree on the current
                    // index first.
                    syncServicePlaylist();
                    refreshList();
                    updatePlayerState();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a shared array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    /**
     * Entries carry the track index as item id and the action as group id: 6 track info (added
     * here), 14 to 18 play, resume, pause, stop and rewind (added by the list's adapter).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that populateContextMenu or the adapter stored.
        int index = item.getItemId();
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null && playlist.get(index) != null) {
                    // The lookup starts in onPrepareDialog when dialog 3 is prepared.
                    trackInfoItem = playlist.get(index);
                    showDialog(3);
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                return true;
            case 16:
                // Pause, stop and rewind act only while the service plays this list.
                if (isPlaylistActive()) {
                    sendServiceAction(audioService.getPauseAction());
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    sendServiceAction(audioService.getStopAction());
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // Rewind seeks to 0 directly on the bound service rather than through an
                    // intent.
                    audioService.seekTo(0);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null && playlist != null) {
                // Play starts this list at its current index, taking over the service even if
                // another list was playing.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (id == R.id.pause) {
            if (isPlaylistActive()) {
                sendServiceAction(audioService.getPauseAction());
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays another list, prev and next only move this list's selection.
            if (isPlaylistActive()) {
                sendServiceAction(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
            }
            else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                refreshList();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleId);

        // The music controls are inflated from the stub before their ids are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // View.NO_ID: the inflated controls keep the id from their own layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All six controls share onClick, which tells them apart by id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar view, int progress, boolean isUser) {
                // Only user drags seek, and only while the service plays this screen's list.
                if (isUser && isPlaylistActive()) {
                    audioService.seekTo(progress);
                    setText(R.id.time_current, TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar view) {
            }
        });

        // The fixed-size list is laid out vertically by a LinearLayoutManager, which subclasses
        // can reach through the protected fields.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The track info dialog's state: a saved item means a lookup was running, and
        // onPrepareDialog starts it again when the dialog is restored.
        if (savedInstanceState != null) {
            // Null when no lookup was pending, because the item is saved only then.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            // The array keeps the order used by onSaveInstanceState: title, artist, album, year,
            // shoutcast, description.
            if (info != null) {
                trackInfoTitle = info[0];
                trackInfoArtist = info[1];
                trackInfoAlbum = info[2];
                trackInfoYear = info[3];
                trackInfoShoutcast = info[4];
                trackInfoDescription = info[5];
            }
        }

        // While the manager already loads or expands (after a rotation, say), its broadcast
        // brings the list. A track info lookup in progress loads the saved list whatever its age.
        if (!isManagerLoading()) {
            // For example, 0 while a dialog is pending, and DateUtils.DAY_IN_MILLIS, which is
            // 86,400,000 ms, otherwise.
            loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : DateUtils.DAY_IN_MILLIS);
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The indicators are set from preferences at once, before any list arrives.
        updateModeIndicators();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated each time dialog 2 is created, and kept so that refreshTrackInfoViews
                // can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cleared on dismiss, so the dialog does not reopen after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // An indeterminate spinner shown while a track's info is fetched; cancelling it
                // ends the lookup.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner drops the lookup, so a restart does not start it
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                        }
                        clearTrackInfo();
                        removeDialog(3);
                    }
                });
                return dialog;
            default:
                // Other ids go to the base activity.
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 3 is the "getting track info" spinner: preparing it starts the lookup of
     * trackInfoItem, whose callback replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Dialog 2 is refilled every time it is shown, including when a restart restores it.
            refreshTrackInfoViews();
        }
        else if (dialogId == 3) {
            // Read once, so the branches below all see the same item.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                // After a restart that saved no pending item only the spinner goes.
                handler.post(noItemRunnable());
                Analytics.trackTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            else if (item.trackType.isLiveStream()) {
                // A stream whose status page failed before is shown without asking again.
                if (isNewTrackInfo(item.url)) {
                    // The task is stored before execute, so a cancel can reach it while it runs.
                    MetadataTask streamMetadataTask = new MetadataTask(streamListener(item));
                    trackInfoTask = streamMetadataTask;
                    streamMetadataTask.execute(item.url);
                }
                else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            }
            else if (item.isLocal()) {
                // Bundled tracks are read from the assets, under the playlist folder when one is set.
                AssetInfoTask assetTask = new AssetInfoTask(tagListener(item));
                trackInfoTask = assetTask;
                try {
                    // For example, folder music and url a.mp3 open music/a.mp3, while a null or
                    // empty folder opens a.mp3.
                    String folder = playlist != null ? playlist.folder : null;
                    assetTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ?
                            folder + "/" + item.url : item.url));
                } catch (IOException e) {
                    // The lookup is dropped before the fallback is posted, so a later state save
                    // does not restart it.
                    clearTrackInfo();
                    handler.post(unreadableFileFallback(item));
                }
            }
            else {
                // Any other track has its tags read from its url by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(tagListener(item));
                trackInfoTask = streamTask;
                streamTask.execute(item.url);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audio_player_options_menu, menu);
        // The base activity adds its own entries using the same inflater.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, it checks the items that match the stored modes.
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ?
                R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
                repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all :
                        R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Stop is sent whatever list the service plays, unlike the context-menu stop, which needs
        // isPlaylistActive.
        if (id == R.id.stop) {
            if (audioService != null) {
                sendServiceAction(audioService.getStopAction());
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved even when null, so a restore clears any earlier value.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // One array in fixed order, which onCreate reads back by position.
        savedInstanceState.putStringArray("TrackInfo", new String[] {trackInfoTitle, trackInfoArtist,
                trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            // Set before bindService, so a second onStart without an onStop does not bind again.
            serviceBound = true;
            Intent intent = new Intent("com.elrebex.online13.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrebex.online13.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on each start and unregistered in onStop.
        IntentFilter audioFilter = new IntentFilter("com.elrebex.online13.broadcast.STATE_CHANGED");
        audioFilter.addAction("com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED");
        audioFilter.addAction("com.elrebex.online13.broadcast.POSITION_CHANGED");
        audioFilter.addAction("com.elrebex.online13.broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, audioFilter);

        String prefix = getManagerPrefix();
        // The playlist broadcast names carry the manager's prefix, so each screen hears only its
        // own manager.
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        // Until the service connects, this shows the idle state; onServiceConnected updates it
        // again.
        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved unless the manager is saving or expanding it right now.
        if (playlist != null && !isManagerSaving()) {
            savePlaylist();
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared here because onServiceDisconnected is not called when the client unbinds.
            audioService = null;
        }
        // Both receivers made in onStart are unregistered, so a restart can register new ones.
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its result is not delivered to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        // The lookup is cleared before the base class is destroyed.
        clearTrackInfo();
        super.onDestroy();
    }
}
