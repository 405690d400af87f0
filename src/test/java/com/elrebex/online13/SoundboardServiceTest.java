/*
 * Builds and creates a SoundboardService, gives it a two-clip playlist from the soundboard asset
 * folder, and sends it actions by calling onStartCommand directly, then checks state, position,
 * notification and playlist index. Media players are Robolectric shadows told in setUp that every
 * source lasts 1000 ms, and the create listener keeps the newest player in lastPlayer, so a test
 * can tell a reused player from a new one. Time moves only when the main looper is idled, so
 * playFor sets how far a clip has played. tearDown destroys the service and resets the shadow
 * player's static settings before the next test.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;

import java.time.Duration;

/**
 * The soundboard service playing its clips (assets/soundboard/clip.wav and clip2.wav) through
 * its own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Each action name, such as PLAY, is appended to this prefix.
     */
    private static final String ACTION = "com.elrebex.online13.soundboard.action.";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist clips;
    /**
     * Replaced by the create listener each time a player is built.
     */
    private MediaPlayer lastPlayer;

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        // The host's part: every clip lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("soundboard", "Clips");
        // The clip names resolve inside this asset folder.
        expander.folder = "soundboard";
        clips = expander.addTracks(new String[]{"clip.wav", "clip2.wav"},
                new String[]{"Beep", "Boop"}, null, new String[]{"local", "local"}).build();
        service.setPlaylist(clips);
    }

    @After
    public void tearDown() {
        controller.destroy();
        ShadowMediaPlayer.resetStaticState();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, service, SoundboardService.class);
        // A negative index sends no track extra, for actions that work on the current clip.
        if (trackIndex >= 0) {
            intent.putExtra("com.elrebex.online13.extra.TRACK_INDEX", trackIndex);
        }
        // Every action must answer START_NOT_STICKY; the looper is then idled so work the service
        // posts has run.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(long millis) {
        // Moves the main looper's clock forward, and the shadow player's position follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playActionPlaysTheClipAndRestartsItWhenPlayedAgain() {
        send("PLAY", 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shadowOf(lastPlayer).isReallyPlaying());
        assertEquals("clip.wav", service.getCurrentItem().url);
        assertEquals(1000, service.getDuration());
        ShadowNotification notification =
                shadowOf(shadowOf(service).getLastForegroundNotification());
        // The notification text is the clip title followed by the state in parentheses.
        assertEquals("Beep (Playing)", notification.getContentText());

        playFor(400);
        // After 400 ms of looper time the position is 400, since the clip prepared with no delay.
        assertEquals(400, service.getPosition());
        MediaPlayer first = lastPlayer;
        send("PLAY", 0);
        // Playing the same clip again keeps the same player and seeks it back to 0 rather than
        // building a new one.
        assertEquals(first, lastPlayer);
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void pauseActionHoldsTheClipWhereItIs() {
        send("PLAY", 0);
        playFor(300);

        send("PAUSE", -1);
        // The extra 500 ms after the pause must not move the position off 300.
        playFor(500);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(shadowOf(lastPlayer).isReallyPlaying());
        assertEquals(300, service.getPosition());
        // Pausing gives up audio focus as well as halting the player.
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void stopActionUnloadsTheClip() {
        send("PLAY", 1);

        send("STOP", -1);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // With no clip loaded the position reads -1.
        assertEquals(-1, service.getPosition());
        // STOP also stops the service itself and takes down the foreground notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void skipAndRewindMoveThroughTheClips() {
        send("PLAY", 0);

        // SKIP from index 0 moves to clip2.wav at index 1 and keeps playing; REWIND then returns
        // to index 0.
        send("SKIP", -1);
        assertEquals("clip2.wav", service.getCurrentItem().url);
        assertEquals(1, clips.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        send("REWIND", -1);
        assertEquals("clip.wav", service.getCurrentItem().url);
        assertEquals(0, clips.getCurrentIndex());
        assertTrue(shadowOf(lastPlayer).isReallyPlaying());
    }

    @Test
    public void clipThatEndsStopsWithoutPlayingTheNextOne() {
        send("PLAY", 0);

        // 1500 ms is past the 1000 ms clip length, so the clip completes; the service then stops
        // with index 0 instead of advancing to 1.
        playFor(1500);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals(0, clips.getCurrentIndex());
    }
}
