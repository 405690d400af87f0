/*
 * Runs the audio screen under Robolectric the way a user would, and shares its helpers with
 * Audio71852ExtrasTest. services is a static ServiceHost that setUp replaces before each test.
 * Every helper that acts on the screen calls services.run() afterward, so service work and replies
 * land before the next assertion. Rows are reached through row, which scrolls first so off-screen
 * rows get a view. Context menu actions are picked by group id through contextEntry. Persistence
 * is checked by destroying the activity, running the services, and opening a new one.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio screen's jobs, run as a user runs them: the list, playing, the modes and the info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71852Test {

    /**
     * Static, so that both test classes and every helper drive the same host.
     */
    static ServiceHost services;

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        services = ServiceHost.forAudio();
    }

    static ActivityController<Audio71852> open() throws Exception {
        // setup() takes the activity through create, start, resume and visible. The run afterward
        // lets bound services answer before any test looks at the screen.
        ActivityController<Audio71852> controller = Robolectric.buildActivity(Audio71852.class).setup();
        services.run();
        return controller;
    }

    static View row(Audio71852 activity, int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        // Scrolling and running first make the row exist, so a bad index ends in a
        // NullPointerException rather than a quiet miss.
        list.scrollToPosition(index);
        services.run();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and returns its context menu entry of the group. */
    static MenuItem contextEntry(Audio71852 activity, int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the menu as a long press would. The first entry whose group id matches is
        // returned.
        row(activity, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    static String text(Audio71852 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Audio71852 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        services.run();
    }

    static void play(Duration duration) throws Exception {
        // Advancing the main looper clock runs every task scheduled within that time, such as
        // progress updates and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        services.run();
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedFromItsFileOnTheNextStart() throws Exception {
        ActivityController<Audio71852> first = open();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        // Five rows show the playlist was expanded, and the saved file already exists after the
        // first start.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) row(first.get(), 0).findViewById(R.id.title)).getText().toString());
        File saved = new File(first.get().getFilesDir(), "Audio71852_playlist.json");
        assertTrue(saved.isFile());
        first.pause().stop().destroy();
        services.run();

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the saved file contains "(saved)", so seeing it on the second start proves the
        // screen read the file.
        Files.write(saved.toPath(), json.replace("Morning Tone", "Morning Tone (saved)").getBytes(StandardCharsets.UTF_8));
        Audio71852 second = open().get();
        assertEquals("Morning Tone (saved)", ((TextView) row(second, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsDoWhatTheySay() throws Exception {
        Audio71852 activity = open().get();
        row(activity, 0).performClick();
        services.run();
        AudioService service = services.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Morning Tone", text(activity, R.id.track_title));
        // A total of "0:02" means Morning Tone lasts at least two seconds but less than three.
        assertEquals("0:02", text(activity, R.id.time_total));

        play(Duration.ofMillis(1100));
        // After 1100 ms the time shows "0:01" because milliseconds are truncated, and the seek bar
        // is at 1000 or more.
        assertEquals("0:01", text(activity, R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());

        click(activity, R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().title);
        click(activity, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().title);

        // prev restarted Morning Tone. 2.5 seconds is longer than that track, so playback moves on
        // to Evening Tone and keeps playing.
        play(Duration.ofMillis(2500));
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping also resets the shown time to "0:00".
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndAreKeptAcrossARestart() throws Exception {
        ActivityController<Audio71852> controller = open();
        Audio71852 activity = controller.get();
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The indicator turned on repeat-one, and the menu entry then switches to repeat-all; that
        // last choice is what must survive the restart.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();
        services.run();

        Audio71852 again = open().get();
        // A track is played so that the service is running and its modes can be read from it.
        row(again, 1).performClick();
        services.run();
        AudioService service = services.get(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheFile() throws Exception {
        Audio71852 activity = open().get();
        // Group 6 is the track info entry, and the tags come from the Evening Tone file.
        activity.onContextItemSelected(contextEntry(activity, 1, 6));
        waitForDialog(activity, "Evening Tone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Studio 13", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileThatCannotBeReadShowsTheTitleAlone() throws Exception {
        Audio71852 first = open().get();
        File saved = new File(first.getFilesDir(), "Audio71852_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The third track is pointed at an asset name that does not exist, so its tags cannot be
        // read. The second open loads this edited file.
        Files.write(saved.toPath(), json.replace("night_tone.ogg", "missing.ogg").getBytes(StandardCharsets.UTF_8));
        Audio71852 activity = open().get();
        activity.onContextItemSelected(contextEntry(activity, 2, 6));
        waitForDialog(activity, "Night Tone");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no tags the artist row is hidden, while the playlist description still shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A low tone for the night.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    static void waitForDialog(Audio71852 activity, String title) throws Exception {
        // The info dialog shows only after work off the main thread, so the services are run up to
        // 100 times while waiting for it.
        for (int i = 0; i < 100; i++) {
            services.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing dialog with a title_text view counts, so other dialogs are passed
            // over. The first match must carry the expected title.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                return;
            }
        }
        throw new AssertionError("the track info dialog did not show");
    }

    @Test
    public void goToCurrentTrackScrollsToItAndTheScreenComesBackAsItWas() throws Exception {
        ActivityController<Audio71852> controller = open();
        Audio71852 activity = controller.get();
        row(activity, 4).performClick();
        services.run();
        ((RecyclerView) activity.findViewById(R.id.recycler)).scrollToPosition(0);
        services.run();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        services.run();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        // The current track, row 4, is now the last row shown.
        assertEquals(4, layout.findLastVisibleItemPosition());

        click(activity, R.id.pause);
        controller.pause().stop().destroy();
        services.run();
        Audio71852 again = open().get();
        assertEquals("Remote Tone", text(again, R.id.track_title));
        // After the restart the screen shows the paused track, with the play button visible.
        assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
        layout = (LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager();
        // The list does not come back at the top, so its position was restored.
        assertNotEquals(0, layout.findFirstVisibleItemPosition());
    }
}
