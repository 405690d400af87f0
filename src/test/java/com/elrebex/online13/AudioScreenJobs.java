/*
 * Base class of the tests that every audio screen must pass; the subclass passes the Activity
 * class up. Each test opens that screen with Robolectric and steps the app's services through
 * ServiceHost after each user action. setUp resets the host with AudioHost.install before it
 * creates a new ServiceHost, so every test starts as a new process would. Helpers address rows by
 * adapter position (0 to 2 are the tones, 3 the live stream, 4 the web track) and context entries
 * by group id. Tests that edit the saved playlist JSON do so between two opens, so the second open
 * loads the edited file.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that every audio screen does, run on the screen that the parametrized subclass names,
 * as a user runs them from the drawer: the list, playing, the modes and the track info. The
 * screen's arrays hold three bundled tones, the live stream and the web track.
 */
public abstract class AudioScreenJobs {

    final Class<? extends Activity> screen;
    /**
     * Steps the started services and loopers; every action helper calls run afterwards, so the
     * views reflect the services' state.
     */
    ServiceHost services;

    AudioScreenJobs(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        services = ServiceHost.forAudio();
    }

    ActivityController<? extends Activity> open() throws Exception {
        // setup drives the activity to the resumed state; running the services afterwards lets the
        // playlist and any started service settle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        services.run();
        return controller;
    }

    View row(Activity activity, int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView keeps holders only for laid-out rows, so the row is scrolled to and
        // laid out first; an index outside the list gives a null holder.
        list.scrollToPosition(index);
        services.run();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and returns its context menu entry of the group. */
    MenuItem contextEntry(Activity activity, int index, int group) throws Exception {
        // createContextMenu fills a new builder, so only this row's entries are searched, and the
        // first one in the group is returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        services.run();
    }

    void tap(Activity activity, int index) throws Exception {
        row(activity, index).performClick();
        services.run();
    }

    File savedPlaylist(Activity activity) {
        // The screen's saved playlist: its simple class name followed by _playlist.json, in the
        // files directory.
        return new File(activity.getFilesDir(), screen.getSimpleName() + "_playlist.json");
    }

    void waitForDialog(String title) throws Exception {
        // Up to 100 service steps are allowed for the dialog to show; a showing dialog without the
        // title view is passed over, and the first one that has it must carry the expected title.
        for (int i = 0; i < 100; i++) {
            services.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                return;
            }
        }
        throw new AssertionError("the track info dialog did not show");
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() throws Exception {
        ActivityController<? extends Activity> first = open();
        // Five rows: three tones, the live stream and the web track.
        assertEquals(5, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        File saved = savedPlaylist(first.get());
        assertTrue(saved.isFile());
        // The first screen is fully closed before its file is edited, so the edited file is what
        // the second open reads.
        first.pause().stop().destroy();
        services.run();

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The edit marks the saved copy, so the row's title proves that the second open loaded
        // this file.
        Files.write(saved.toPath(), json.replace("Morning Tone", "Morning Tone (saved)").getBytes(StandardCharsets.UTF_8));
        Activity second = open().get();
        assertEquals("Morning Tone (saved)", ((TextView) row(second, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDoWhatTheySay() throws Exception {
        Activity activity = open().get();
        tap(activity, 0);
        AudioService service = services.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(activity, R.id.track_title));
        // The 2000 ms that AudioHost gives morning_tone.ogg is shown as 0:02.
        assertEquals("0:02", text(activity, R.id.time_total));

        // 1.1 s on the main looper moves the player past one second, so time_current shows 0:01
        // and the seekbar is at 1000 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        services.run();
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        click(activity, R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKeptAcrossARestart() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity activity = controller.get();
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat switches from the current song to all tracks; both modes must survive the destroy
        // and be read back on the next start.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();
        services.run();

        tap(open().get(), 1);
        AudioService service = services.get(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheFile() throws Exception {
        Activity activity = open().get();
        // Group 6 is track info; the artist and year come from the metadata that AudioHost
        // registered for evening_tone.ogg.
        activity.onContextItemSelected(contextEntry(activity, 1, 6));
        waitForDialog("Evening Tone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Studio 13", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileThatCannotBeReadShowsTheTitleAndDescription() throws Exception {
        File saved = savedPlaylist(open().get());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Row 2 now points at a file that does not exist, so no tags can be read, and the dialog
        // must hide the artist and show the description taken from the playlist.
        Files.write(saved.toPath(), json.replace("night_tone.ogg", "missing.ogg").getBytes(StandardCharsets.UTF_8));
        Activity activity = open().get();
        activity.onContextItemSelected(contextEntry(activity, 2, 6));
        waitForDialog("Night Tone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A low tone for the night.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void liveStreamInfoShowsTheServersFigures() throws Exception {
        Activity activity = open().get();
        activity.onContextItemSelected(contextEntry(activity, 3, 6));
        // The stream's title is followed by a blank line and the show name set on the server, and
        // the figures must include the server's bitrate of 128.
        waitForDialog("Radio 13 Live\n\nMorning Show");
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }
}
