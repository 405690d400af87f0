/*
 * An AudioService variant for short soundboard clips. It fixes the source and stream types,
 * defines its own action strings, and routes each started Intent's action to the matching
 * base-class playback call. The pause, resume, stop, progress, completion and source-change hooks
 * are left empty, so these events add no behaviour here. Audio focus is asked for as a transient
 * gain that allows ducking. On API 26 and above one cached AudioFocusRequest serves both request
 * and release, while older versions pass a stream type or nothing. focusState gates both paths, so
 * focus is requested only when not held and abandoned only when held.
 */
package com.elrebex.online13;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.elrebex.online13.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.elrebex.online13.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.elrebex.online13.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.elrebex.online13.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.elrebex.online13.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // The request is built lazily on first use and cached, so requestFocus and releaseFocus
        // hand the same object to the listener. It is only reached from the API 26+ branches,
        // where AudioFocusRequest exists.
        if (focusRequest == null) {
            // Because setWillPauseWhenDucked is true, the system notifies focusListener instead of
            // ducking automatically. Delayed focus gain is also reported through that listener.
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(focusListener)
                            .build();
        }
        return focusRequest;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void play(Intent intent) {
        // If a clip is already playing and the controller can seek, the current playback is sent
        // back to position 0 before the base class handles the new play intent.
        if (playbackState == PlaybackState.Playing && controls != null &&
                controls.supports(PlaybackController.Command.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onProgressUpdate(String path, long progress) {
    }

    @Override
    protected final void onComplete() {
        // Do nothing
    }

    @Override
    final void releaseFocus() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUS_HELD && focusListener != null &&
                    focusListener.abandonFocus(getFocusRequest())) {
                // The state changes only when abandoning succeeds. On failure it stays FOCUS_HELD,
                // so a later release tries again.
                focusState = FocusState.NO_FOCUS;
            }
        }
        else {
            if (focusState == FocusState.FOCUS_HELD && focusListener != null && focusListener
                    .abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void requestFocus() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUS_HELD && focusListener != null &&
                    focusListener.requestFocus(getFocusRequest())) {
                // If the request is refused, focusState keeps its old value, so the next call asks
                // again.
                focusState = FocusState.FOCUS_HELD;
            }
        }
        else {
            if (focusState != FocusState.FOCUS_HELD && focusListener != null && focusListener
                    .requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUS_HELD;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // The notification text is the track title followed by the localized playing label in
        // parentheses, for example "Clip (label)". This happens after the state is set to Playing.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) +
                ")");
        onReady();
    }

    @Override
    protected final void onPause() {
        // Do nothing
    }

    @Override
    protected final void onResume() {
        // Do nothing
    }

    @Override
    protected final void onStop() {
        // Do nothing
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an unrecognised action both fall through with no effect.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getNextAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getPrevAction().equals(action)) {
                rewind();
            }
            else if ("com.elrebex.online13.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.elrebex.online13.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.elrebex.online13.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the system kills the service, it is not recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }
}
