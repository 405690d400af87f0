/*
 * Plays one track at a time from start intents, bound clients and the playlist manager's static
 * callbacks, which are moved onto the main-thread handler. startTrack or playUrl load a track:
 * openPlayer replaces the MediaPlayer, a data source is set, and prepareTrack records the track
 * and calls prepareAsync. onPrepared then starts playback, takes focus and starts the position
 * ticker. player, prepared, controls and currentSource describe the loaded track together, and
 * releasePlayer clears them together. On completion the playlist advances and the next track
 * starts, otherwise stop ends the service.
 */
package com.elrebex.online13;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started and bound service that plays a Playlist with a MediaPlayer: bundled assets, files
 * downloaded into the shared audio cache, or http streams. It holds audio focus and a playback
 * notification while playing and reports its state, position, track and errors as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Changed only through setState, which mirrors it into the playlist and broadcasts it; Stopped
     * is the state before any track and after stop.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * Whether this service's focus request is registered with the AudioManager (a transient loss
     * leaves it registered).
     */
    public enum FocusState {FOCUS_HELD, NO_FOCUS}

    static final String ACTION_START = "com.elrebex.online13.audio.action.START";
    static final String ACTION_PLAY = "com.elrebex.online13.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.elrebex.online13.audio.action.PAUSE";
    static final String ACTION_STOP = "com.elrebex.online13.audio.action.STOP";
    static final String ACTION_NEXT = "com.elrebex.online13.audio.action.NEXT";
    static final String ACTION_PREV = "com.elrebex.online13.audio.action.PREV";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this app's process get them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.elrebex.online13.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.elrebex.online13.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.elrebex.online13.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.elrebex.online13.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.elrebex.online13.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.elrebex.online13.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.elrebex.online13.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.elrebex.online13.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.elrebex.online13.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.elrebex.online13.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.elrebex.online13.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.elrebex.online13.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.elrebex.online13.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.elrebex.online13.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.elrebex.online13.extra.ERROR_MESSAGE";

    /** The shared cache whose downloaded files are played instead of streaming them. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 7185;
    /**
     * Delay between two runs of progressTicker, so positions are broadcast about once a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000L;
    /** Past this point of a track, rewind restarts it instead of going to the previous one. */
    private static final int REWIND_RESTART_MS = 3000;
    /**
     * Volume on both channels while a duckable focus loss lasts; AUDIOFOCUS_GAIN sets it back to
     * 1.0.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The running services, for the playlist manager's worker-thread callbacks.
     */
    private static final List<AudioService> running = new CopyOnWriteArrayList<>();

    /** Index the service starts at when a playlist it waits for arrives. */
    public int startIndex = 0;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    /**
     * Created in onCreate; requestFocus and releaseFocus do nothing while it is null.
     */
    FocusListener focusListener;
    /** Controls of the loaded track; null while no track is loaded. */
    PlaybackController controls;

    /**
     * Runs the ticker and every callback posted from the playlist manager's worker thread on the
     * main thread; onDestroy clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * Reported only while no playlist is set; setRepeatMode writes both this and the playlist's
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioFocusRequest defaultFocusRequest;

    private MediaPlayer player;
    /**
     * Set by onReady and cleared by releasePlayer. Position, duration, pausing, seeking and
     * resuming all wait for it.
     */
    private boolean prepared;
    /** Counts loaded tracks, so a completion can tell whether a new track was started. */
    private int trackGeneration;
    private AudioItem currentItem;
    /** The playlist the loaded track was taken from; null for a URL. */
    private Playlist loadedFrom;
    /**
     * Asset path, cache file path or url of the loaded track. It is null after releasePlayer,
     * which makes hasTrack false.
     */
    private String currentSource;
    private String currentTitle;
    /**
     * Set by prepareTrack: true for a url played directly, false for assets and cached files.
     */
    private boolean streaming;
    /**
     * Set only by a transient focus loss; a focus gain resumes playback only when this is set and
     * the track is still paused.
     */
    private boolean resumeOnFocusGain;
    private boolean ducked;
    /**
     * Kept from the last request that carried PLAYER_TYPE and sent with every state broadcast.
     */
    private int playerType;
    private String notificationText;
    private boolean notificationShown;

    // A play request waiting for its playlist to be loaded by the playlist manager.
    private boolean playOnLoad;
    /**
     * Set together by play and cleared together by setPlayOnLoad(false); isAwaiting needs both
     * playOnLoad and this id.
     */
    private String awaitedPlaylistId;
    private String awaitedTitle;
    private String managerPrefix;
    private PendingIntent playlistLoadIntent;

    /**
     * Reschedules itself only while Playing and prepared, so a pause or stop ends the loop.
     * onReady and resume remove any pending run before posting, so only one loop exists.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && player != null && prepared) {
                onProgressUpdate(currentSource, getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * What the loaded track's player can do: pausing once prepared, seeking once prepared when
     * the track has a known length (not a live stream).
     */
    public static class PlaybackController {

        public enum Command {PAUSE, SEEK_TO}

        private final AudioService service;
        private final MediaPlayer mediaPlayer;
        private final boolean seekable;

        PlaybackController(AudioService service, MediaPlayer mediaPlayer, boolean seekable) {
            this.service = service;
            this.mediaPlayer = mediaPlayer;
            this.seekable = seekable;
        }

        /**
         * Bound to one player: once openPlayer or releasePlayer replaces service.player, the
         * controller refuses everything, so a kept controller cannot touch a new track. While the
         * track prepares, every command is refused. After onReady, PAUSE is allowed, and SEEK_TO
         * only for a non-live track whose duration is above 0.
         */
        public boolean supports(Command command) {
            if (mediaPlayer != service.player || !service.prepared) {
                return false;
            }
            switch (command) {
                case PAUSE:
                    return true;
                case SEEK_TO:
                    return seekable && mediaPlayer.getDuration() > 0;
                default:
                    return false;
            }
        }

        /**
         * Checks again so a direct caller cannot seek a player that was replaced.
         */
        public void seekTo(int positionMs) {
            if (supports(Command.SEEK_TO)) {
                mediaPlayer.seekTo(positionMs);
            }
        }
    }

    /**
     * Requests and abandons audio focus for this service and follows focus changes: a loss
     * pauses (a transient one resumes on regain), a duckable loss lowers the volume.
     */
    public class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Looked up on every call; a null manager makes every request and abandon report failure.
         */
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        /**
         * The API 26 form: below it this returns false without asking the system. The request
         * already carries this listener from getFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            AudioManager manager = audioManager();
            return manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The form used before API 26: it registers this listener for full focus on the given
         * stream.
         */
        boolean requestFocus(int streamType) {
            AudioManager manager = audioManager();
            return manager != null && manager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Needs the same request object that gained focus, which getFocusRequest provides by
         * building it once.
         */
        boolean abandonFocus(AudioFocusRequest request) {
            AudioManager manager = audioManager();
            return manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    manager.abandonAudioFocusRequest(request) ==
                            AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            AudioManager manager = audioManager();
            return manager != null &&
                    manager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain undoes both a duck and a transient pause. It does not resume a track the user
            // paused, because pause(true) clears resumeOnFocusGain.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUS_HELD;
                    if (ducked && player != null) {
                        player.setVolume(1.0f, 1.0f);
                    }
                    ducked = false;
                    if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                        resumeOnFocusGain = false;
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss is handled like a user pause: when a track was playing,
                    // pause(true) abandons the request, and no later gain resumes it.
                    resumeOnFocusGain = false;
                    pause(true);
                    focusState = FocusState.NO_FOCUS;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Keeps the request registered so the system can send a gain later;
                    // pause(false) sets resumeOnFocusGain.
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Only a playing track is ducked, so a later gain restores the volume only
                    // when it was lowered.
                    if (player != null && playbackState == PlaybackState.Playing) {
                        player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                        ducked = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Called by the playlist manager on its worker thread.

    /**
     * A playlist was loaded from its saved file. A play request waiting for a playlist of that
     * id takes it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Each service handles the playlist on its own main-thread handler, where its other fields
        // are changed. Services not waiting for this id ignore it in playLoadedPlaylist.
        for (final AudioService service : running) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * The playlist of that id was expanded again (the expanded playlist is given). A play request
     * waiting for it asks for a new load, which the manager runs after it has saved the expanded
     * list.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        for (final AudioService service : running) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs when the post executes, so a request dropped meanwhile by
                    // setPlayOnLoad(false) sends nothing.
                    if (service.isAwaiting(expanded.id) && service.playlistLoadIntent != null) {
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    // Service life cycle.

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request can arrive, so play and the focus handling always find a
        // listener.
        focusListener = new FocusListener();
        running.add(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are compared with the getter results, so a subclass with its own action
            // strings is routed the same way.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the system does not bring the service back until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Leaving running first stops new posts from the manager. removeCallbacksAndMessages then
        // drops posts and ticker runs already queued, before the player they would use is
        // released.
        running.remove(this);
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseFocus();
        removeNotification();
        super.onDestroy();
    }

    // Actions; SoundboardService gives its own.

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    // What is played and how.

    /**
     * AudioAttributes usage of the audio played here.
     */
    int getSourceType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * AudioAttributes content type of the audio played here.
     */
    int getStreamType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getSourceType())
                .setContentType(getStreamType())
                .build();
    }

    /**
     * Full focus for as long as tracks play. Built once, because abandoning focus on API 26+
     * takes the request that gained it.
     */
    AudioFocusRequest getFocusRequest() {
        // Reached only on API 26 and above, where AudioFocusRequest exists.
        if (defaultFocusRequest == null) {
            defaultFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return defaultFocusRequest;
    }

    void requestFocus() {
        // Asks only while focus is not held. A refused request leaves NO_FOCUS, and onReady and
        // resume start playback anyway.
        if (focusState == FocusState.FOCUS_HELD || focusListener == null) {
            return;
        }
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                focusListener.requestFocus(getFocusRequest()) :
                focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted) {
            focusState = FocusState.FOCUS_HELD;
        }
    }

    void releaseFocus() {
        // Nothing to abandon unless focus is held; if the system refuses, the state stays
        // FOCUS_HELD and a later call tries again.
        if (focusState != FocusState.FOCUS_HELD || focusListener == null) {
            return;
        }
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                focusListener.abandonFocus(getFocusRequest()) :
                focusListener.abandonFocus();
        if (abandoned) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    // Playlist.

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played, if any, keeps playing; the new list is what later play, next and
     * previous requests act on.
     */
    public void setPlaylist(Playlist playlist) {
        // The mirrored state lets the new playlist report the current state straight away, before
        // the next setState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    /**
     * Whether a playlist that arrives from the playlist manager starts playing at startIndex.
     * Turning it off drops a play request that waits for a playlist.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
        if (!playOnLoad) {
            awaitedPlaylistId = null;
            awaitedTitle = null;
            playlistLoadIntent = null;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the mode last passed to setRepeatMode is reported.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // State.

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Preparing counts as playing: the track has been asked for and starts by itself.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /**
     * True while no track plays, prepares or waits paused: a requested auto-play may start then.
     */
    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True while the loaded track is played from the network rather than from the assets or
     * the cache.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean hasTrack() {
        // A track counts as loaded once both player and source are set, including while it
        // prepares.
        return player != null && currentSource != null;
    }

    /**
     * Null when no track of a playlist is loaded.
     */
    public AudioItem getCurrentItem() {
        return hasTrack() ? currentItem : null;
    }

    /**
     * The title given with the play request, else the track's title, else the last part of its
     * source; the no-track text when nothing is loaded.
     */
    public String getTrackTitle() {
        // Example: with no request title and no item title, source "jazz/take5.mp3" gives
        // "take5.mp3". A source with no path segment is returned whole.
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        if (currentTitle != null && currentTitle.length() > 0) {
            return currentTitle;
        }
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        String name = Uri.parse(currentSource).getLastPathSegment();
        return name != null && name.length() > 0 ? name : currentSource;
    }

    /**
     * Milliseconds into the loaded track; -1 before it is prepared.
     */
    public int getPosition() {
        if (player != null && prepared) {
            // Before onReady the -1 means no position; rewind then goes to the previous track.
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Length of the loaded track in milliseconds; -1 when unknown (not prepared yet, or a live
     * stream).
     */
    public int getDuration() {
        if (player != null && prepared) {
            int duration = player.getDuration();
            // A reported length of 0 or less becomes -1, which also makes SEEK_TO unsupported.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    public void seekTo(int positionMs) {
        // The requested position is broadcast at once instead of waiting up to a second for the
        // ticker. A track that cannot seek is left alone and nothing is sent.
        if (controls != null && controls.supports(PlaybackController.Command.SEEK_TO)) {
            controls.seekTo(positionMs);
            onProgressUpdate(currentSource, positionMs);
        }
    }

    /**
     * Sets the state, mirrors it in the playlist and broadcasts it.
     */
    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    // Requests.

    /**
     * With a track index, plays that track of the playlist: a track already loaded keeps
     * playing, or resumes when paused. When the request names another playlist (PLAYLIST_ID)
     * and carries the manager's load intent, the service has that playlist loaded and plays the
     * track once it arrives. Without an index, resumes a paused track, or starts the playlist's
     * current track (else startIndex).
     */
    void play(Intent intent) {
        int index = -1;
        String title = null;
        if (intent != null) {
            index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            title = intent.getStringExtra(EXTRA_TITLE);
            // PLAYER_TYPE keeps its earlier value when this request has none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: index 2, a PLAYLIST_ID other than the loaded list's id, and a load intent.
            // Index 2 becomes startIndex, the request is stored, and the load intent is sent
            // unless the manager is already loading. playLoadedPlaylist plays track 2 when the
            // list arrives. A request naming the loaded list falls through and plays at once.
            if (index >= 0 && playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                startIndex = index;
                playOnLoad = true;
                awaitedPlaylistId = playlistId;
                awaitedTitle = title;
                managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                playlistLoadIntent = loadIntent;
                if (!isManagerLoading()) {
                    sendLoadIntent();
                }
                return;
            }
        }

        // Without an index, a playing or preparing track is left as it is, and a stopped service
        // with no playlist does nothing.
        if (index < 0) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            } else if (playbackState == PlaybackState.Stopped && playlist != null) {
                int current = playlist.getCurrentIndex();
                // When hasIndex rejects the playlist's current index, startIndex is played
                // instead.
                startTrack(playlist.hasIndex(current) ? current : startIndex, title);
            }
            return;
        }

        // An index with no playlist only broadcasts the error; nothing else changes.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.get(index);
        // A repeated request for the track already loaded from an equal playlist does not reload
        // it; only a pause is undone. loadedFrom is null after playUrl, so url playback never
        // matches here.
        if (hasTrack() && playlist.matches(loadedFrom) &&
                AudioItem.isSameTrack(currentItem, item)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index, title);
    }

    /**
     * Plays the URL in the intent's data, outside any playlist; TITLE names it.
     */
    void playUrl(Intent intent) {
        // A url is played outside the playlist: the playlist stays set, but loadedFrom is cleared
        // below.
        String url = intent != null ? intent.getDataString() : null;
        if (url == null || url.length() == 0) {
            return;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        openPlayer();
        try {
            // On failure, failTrack's stop releases the player that openPlayer just created.
            player.setDataSource(url);
        } catch (IOException | RuntimeException e) {
            failTrack(url);
            return;
        }
        // prepareTrack sets currentItem to null, so completion of this url stops instead of
        // advancing the playlist, and its controller allows seeking.
        loadedFrom = null;
        prepareTrack(null, url, intent.getStringExtra(EXTRA_TITLE), true);
    }

    void pauseIfPlaying() {
        // Only a track in the Playing state; a preparing one is not paused.
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // The intent goes to play, so one with a track index can start a different track instead
        // of resuming.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Pauses a playing track. A pause the user asked for gives up audio focus; any other (a
     * transient focus loss) keeps it and resumes when focus comes back.
     */
    void pause(boolean userRequest) {
        // Checked before anything changes: a preparing, paused or stopped track, or one whose
        // controller is stale, is left alone.
        if (playbackState != PlaybackState.Playing || controls == null ||
                !controls.supports(PlaybackController.Command.PAUSE)) {
            return;
        }
        player.pause();
        handler.removeCallbacks(progressTicker);
        // A user pause clears the flag, so a later focus gain does not restart playback.
        resumeOnFocusGain = !userRequest;
        if (userRequest) {
            releaseFocus();
        }
        // The state changes before onPause rebuilds the notification, so it shows the play button
        // and is posted with notify rather than startForeground. stopForeground(false) lets the
        // service leave the foreground with the notification still shown.
        setState(PlaybackState.Paused);
        stopForeground(false);
        onPause();
    }

    /**
     * Plays the next track of the playlist (by its shuffle and repeat modes), or stops after the
     * last one.
     */
    void skip() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // advance decides whether and where the playlist moves; when it reports no next track,
        // playback stops and the started service ends.
        if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    /**
     * Restarts the loaded track when it has played for more than three seconds; otherwise plays
     * the previous track of the playlist.
     */
    void rewind() {
        // Example: at 5000 ms a seekable track restarts at 0. At 2000 ms, at -1 before
        // preparation, or on a live stream, the previous track is loaded instead.
        if (hasTrack() && getPosition() > REWIND_RESTART_MS && controls != null &&
                controls.supports(PlaybackController.Command.SEEK_TO)) {
            seekTo(0);
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // startTrack reloads from the new current index even when previous left it unchanged.
        playlist.previous();
        startTrack(playlist.getCurrentIndex(), null);
    }

    /**
     * Stops and unloads the track, gives up focus and the notification, and stops the started
     * service (a bound one stays until its clients unbind).
     */
    void stop() {
        // Read before releasePlayer sets player to null.
        boolean hadTrack = player != null;
        releasePlayer();
        releaseFocus();
        removeNotification();
        // The state broadcast and onStop happen only when a player existed or the state was not
        // already Stopped, so repeated stops send nothing.
        if (hadTrack || playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            onStop();
        }
        stopSelf();
    }

    /**
     * Starts the prepared player and the once-a-second position updates.
     */
    void onReady() {
        if (player == null) {
            return;
        }
        // Set before start so that controls, getPosition and getDuration accept the player from
        // here on.
        prepared = true;
        requestFocus();
        player.start();
        // Removing first keeps a single ticker loop when a track starts again.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
    }

    /**
     * Shows the playback notification with this text; it keeps the service in the foreground
     * while a track is playing or preparing.
     */
    void updateNotification(String text) {
        notificationText = text;
        Notification notification = buildNotification(text);
        // Callers set the state first, so a notification built after Playing or Preparing keeps
        // the service in the foreground, while any other state only posts it.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, notification);
            }
        }
        notificationShown = true;
    }

    // Player callbacks and the hooks SoundboardService turns off.

    @Override
    public void onPrepared(MediaPlayer mp) {
        // onReady starts the player first; then Playing is broadcast, and the notification is
        // rebuilt with the pause button in the foreground.
        onReady();
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion of a replaced player is ignored.
        if (mp != player) {
            return;
        }
        handler.removeCallbacks(progressTicker);
        // Example: the generation is 4. If onComplete starts the next track, prepareTrack raises
        // it to 5 and nothing more happens. If the playlist does not advance, it is still 4 and
        // stop runs. If startTrack fails, failTrack has already stopped and player is null, so no
        // second stop follows.
        int generation = trackGeneration;
        onComplete();
        // No next track was started: the playback ends here.
        if (generation == trackGeneration && mp == player) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion; errors from a replaced player are dropped.
        if (mp == player) {
            failTrack(currentSource);
        }
        return true;
    }

    /**
     * Called about once a second while playing, and after a seek: broadcasts the position.
     */
    protected void onProgressUpdate(String path, long progress) {
        // path is not used here; the position is sent as int milliseconds.
        Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, (int) progress);
        sendLocalBroadcast(intent);
    }

    /**
     * A track has ended: the playlist moves on by its repeat and shuffle modes and the next
     * track plays.
     */
    protected void onComplete() {
        // currentItem is null for a url started by playUrl, so such a track never advances the
        // playlist.
        if (playlist != null && currentItem != null &&
                playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex(), null);
        }
    }

    protected void onPause() {
        // Broadcasts the paused position once, since the ticker stops with the pause.
        updateNotification(getTrackTitle() + " (" +
                getString(R.string.audio_notification_paused) + ")");
        onProgressUpdate(currentSource, getPosition());
    }

    protected void onResume() {
        // Replaces the text resume has just shown with the playing text.
        updateNotification(getTrackTitle() + " (" +
                getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Playback has stopped: nothing is playing any more.
     */
    protected void onStop() {
        sendNowPlayingText("");
    }

    /**
     * A new track was loaded into the player.
     */
    protected void onSourceChanged(String source) {
        // Called after prepareTrack has set the new source and titles, so getTrackTitle already
        // names the new track.
        sendLocalBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText(getTrackTitle());
    }

    // Internals.

    private void resume() {
        // A track still preparing cannot be resumed; onPrepared starts it once ready.
        if (playbackState != PlaybackState.Paused || player == null || !prepared) {
            return;
        }
        requestFocus();
        player.start();
        setState(PlaybackState.Playing);
        updateNotification(notificationText != null ? notificationText : getTrackTitle());
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, PROGRESS_INTERVAL_MS);
        onResume();
    }

    /**
     * Loads the playlist's track at that index: from the assets for local tracks, else from the
     * shared cache when it has the file, else streamed from its URL.
     */
    private void startTrack(int index, String title) {
        // An index without a usable url changes nothing, not even the playlist's current index.
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null || item.url == null || item.url.length() == 0) {
            return;
        }
        // The index and a fresh player are set before loading. On failure the playlist points at
        // the failed track, and the previous track is already released.
        playlist.setCurrentIndex(index);
        openPlayer();
        String source;
        boolean fromNetwork = false;
        try {
            if (item.isLocal()) {
                String folder = playlist.folder;
                // Example: folder "jazz" and url "take5.mp3" open asset "jazz/take5.mp3"; with no
                // folder the url is the asset path.
                source = folder == null || folder.length() == 0 ? item.url :
                        folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(source);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    // Closed right after setDataSource, also when it throws.
                    afd.close();
                }
            } else {
                AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
                // Only the map registered under CACHE_FILE is consulted; a missing map, or a url
                // not marked downloaded, is streamed from the network.
                if (map != null && map.isDownloaded(item.url)) {
                    source = map.getFilePath(item.url);
                } else {
                    source = item.url;
                    fromNetwork = true;
                }
                player.setDataSource(source);
            }
        } catch (IOException | RuntimeException e) {
            // Set so failTrack names this item in the error rather than the previous track.
            currentItem = item;
            failTrack(item.url);
            return;
        }
        loadedFrom = playlist;
        prepareTrack(item, source, title, fromNetwork);
    }

    /**
     * A new player with this service's listeners and audio attributes, in place of the old one.
     */
    private void openPlayer() {
        // The old player is released first, so at most one player exists.
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A player replaced while it was preparing is ignored.
                if (mp == player) {
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        // Completion and error go straight to the service, whose methods compare mp with player
        // themselves.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = mediaPlayer;
    }

    private void prepareTrack(AudioItem item, String source, String title, boolean fromNetwork) {
        // Raising the generation tells onCompletion that a new track was started.
        trackGeneration++;
        currentItem = item;
        currentSource = source;
        currentTitle = title;
        streaming = fromNetwork;
        ducked = false;
        resumeOnFocusGain = false;
        // Only a live stream is not seekable; a url with no item counts as seekable.
        controls = new PlaybackController(this, player,
                item == null || item.trackType == null || !item.trackType.isLiveStream());
        // The track change is broadcast before the Preparing state, and the state is set before
        // the notification so that it is shown in the foreground.
        onSourceChanged(source);
        setState(PlaybackState.Preparing);
        updateNotification(getTrackTitle() + " (" +
                getString(R.string.audio_notification_preparing) + ")");
        // Returns at once; onPrepared or onError follows when preparation ends.
        player.prepareAsync();
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTicker);
        if (player != null) {
            // reset stops any playback or preparation before release frees the player.
            player.reset();
            player.release();
            player = null;
        }
        // currentItem and loadedFrom are kept, so failTrack can still name the item even though
        // hasTrack is now false.
        prepared = false;
        controls = null;
        currentSource = null;
    }

    /**
     * The track cannot be played: the error is broadcast and playback stops.
     */
    private void failTrack(String source) {
        // Example: an item titled "Intro" gives "Intro"; a url with no item, or an item with an
        // empty title, gives the source itself.
        String name = currentItem != null && currentItem.title != null &&
                currentItem.title.length() > 0 ? currentItem.title : source;
        broadcastError(getString(R.string.audio_error_playing, name));
        stop();
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isAwaiting(String playlistId) {
        // setPlayOnLoad(false) clears the id, so a dropped request never matches.
        return playOnLoad && awaitedPlaylistId != null && awaitedPlaylistId.equals(playlistId);
    }

    /**
     * Takes a loaded playlist that a play request waits for and plays the requested track.
     */
    private void playLoadedPlaylist(Playlist loaded) {
        // Checked when the post runs, so a request dropped in the meantime is not played.
        if (!isAwaiting(loaded.id)) {
            return;
        }
        String title = awaitedTitle;
        // The wait is cleared before the playlist is taken, so a second delivery of the same list
        // is ignored.
        setPlayOnLoad(false);
        setPlaylist(loaded);
        startTrack(startIndex, title);
    }

    /**
     * True while the playlist manager (read from its preferences, named by the prefix without
     * its final dot) is loading; its result then comes through onPlaylistLoaded anyway.
     */
    private boolean isManagerLoading() {
        if (managerPrefix == null || managerPrefix.length() == 0) {
            return false;
        }
        // Example: prefix "PlaylistManager." reads preferences "PlaylistManager"; a prefix without
        // a final dot is used whole.
        String prefsName = managerPrefix.endsWith(".") ?
                managerPrefix.substring(0, managerPrefix.length() - 1) : managerPrefix;
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return PlaylistStatus.LOADING.name().equals(prefs.getString("STATUS", null));
    }

    private void sendLoadIntent() {
        try {
            // The loaded playlist comes back through onPlaylistLoaded.
            playlistLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent ends the wait and reports that there is no playlist.
            setPlayOnLoad(false);
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private Notification buildNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26. The channel is created once, with low importance so
            // updates make no sound.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The playlist id is the class name of the screen that owns the list.
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("fromNotification", true);
            // No content intent is set when no activity of that class exists, so tapping then
            // opens nothing.
            if (getPackageManager().resolveActivity(open, 0) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        pendingIntentFlags()));
            }
        }
        // The first button follows the state, play while paused and pause otherwise; stop is
        // always added after it.
        if (playbackState == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.audio_notification_play), serviceIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.audio_notification_pause), serviceIntent(getPauseAction()));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.audio_notification_stop), serviceIntent(getStopAction()));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // A request code per action, and getClass() as target, send each button to this service,
        // or to the subclass, with its own action.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, getClass()), pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent; FLAG_IMMUTABLE is
        // added from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    private void removeNotification() {
        if (notificationShown) {
            // stopForeground(true) removes a foreground notification; cancel removes one posted
            // with notify while paused.
            stopForeground(true);
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
            }
            notificationShown = false;
        }
        // Cleared even when nothing was shown, so a later resume builds its text from the title.
        notificationText = null;
    }
}
