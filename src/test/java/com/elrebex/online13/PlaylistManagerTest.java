/*
 * Drives Audio71852_PlaylistManager one intent at a time through handle, which builds the service,
 * calls onHandleIntent directly on the test thread and then idles the main looper so local
 * broadcasts reach the receiver registered in setUp. Broadcasts are kept in order, and actions()
 * strips the shared prefix so tests compare short names. The loaded playlist lives behind static
 * getters and setters, so it carries from one call to the next within a test. The last two tests
 * use Playlist alone, checking how advance moves the current index under each repeat and shuffle
 * mode.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Audio71852's playlist manager (expand, save, load, stale files) and the playlist's advance
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from this prefix; extras use EXTRA instead.
     */
    private static final String PREFIX = "com.elrebex.online13.Audio71852.PlaylistManager.";
    private static final String EXTRA = "com.elrebex.online13.PlaylistManager.extra.";
    private static final String FILENAME = "Audio71852_playlist.json";

    private Application context;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // With the default category added, broadcasts that carry it still match, and so do those
        // with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Kept in arrival order; tests clear the list between steps so each check sees one
                // step's broadcasts.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one request the way the service's worker thread does, then delivers broadcasts. */
    private void handle(Intent intent) {
        Audio71852_PlaylistManager manager =
                Robolectric.buildService(Audio71852_PlaylistManager.class, intent).create().get();
        // Runs on the calling thread, so the file work is done before the looper is idled and the
        // broadcasts go out.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Cuts PREFIX plus "broadcast." off, leaving names such as PLAYLIST_LOADED.
            actions.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return actions;
    }

    /**
     * Track i is named track<i>.ogg and passed as both the first and second arrays: 3 tracks give
     * track0.ogg to track2.ogg.
     */
    private Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
        }
        return new Playlist.PlaylistExpander("list", "list")
                .addTracks(files, files, null, null).build();
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessAnyAgeIsAccepted() throws Exception {
        Playlist saved = playlist(2);
        Audio71852_PlaylistManager.setLoadedPlaylist(saved);
        Intent save = new Intent(PREFIX + "action.SAVE", null, context,
                Audio71852_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILENAME);
        handle(save);
        // Make the saved file two days old.
        File file = context.getFileStreamPath(FILENAME);
        // The test relies on the saved JSON's timestamp field being what a load compares with the
        // max age.
        JSONObject json = new JSONObject(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 2 * 24 * 60 * 60 * 1000 ms is 172,800,000 ms, two days; the trailing L makes the last
        // multiplication long.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Drops the save's broadcasts so only the load's are checked.
        broadcasts.clear();

        Intent load = new Intent(PREFIX + "action.LOAD", null, context,
                Audio71852_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILENAME);  // default max age: one day
        handle(load);

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale load leaves the playlist set before the save in place, as the very same object.
        assertSame(saved, Audio71852_PlaylistManager.getLoadedPlaylist());

        broadcasts.clear();
        // The intent built by createLoadIntent accepts any age, so the same two-day-old file now
        // loads.
        handle(Audio71852_PlaylistManager.createLoadIntent(context, FILENAME));

        assertEquals(List.of("PLAYLIST_LOADED"), actions());
        // Two tracks, as many as were saved, are read back from the file.
        assertEquals(2, Audio71852_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() throws Exception {
        Audio71852_PlaylistManager.setLoadedPlaylist(playlist(2));
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, context,
                Audio71852_PlaylistManager.class);
        Audio71852_PlaylistManager manager =
                Robolectric.buildService(Audio71852_PlaylistManager.class, expand).create().get();
        // The cancel reaches onStartCommand before the expand is handled, as a cancel arriving
        // while the expand waits would; the expand must then yield exactly one ERROR, marked
        // CANCELLED_EXPANDING, and no PLAYLIST_EXPANDED.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, context,
                Audio71852_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ERROR"), actions());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist list = playlist(3);
        // Index 2 is the last of three tracks; with the repeat mode left as it is, a track end
        // there returns false and leaves the index at 2.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index back to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on a track end (0 stays 0), while a manual advance still moves
        // on, to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        Playlist list = playlist(6);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // advance returns false once the shuffled order runs out; every index seen must be new,
        // and six distinct indices over six tracks mean each track played once.
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue("played twice: " + list.getCurrentIndex(),
                    played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }
}
