/*
 * Starts a local StreamServer on a free port before each test and stops it afterwards, runs a
 * MetadataTask against its URL, and collects what the task reports through its listener into two
 * lists. lookUp blocks until the task is done and then drains the main looper, so any callbacks
 * posted to the main thread have run and the lists are complete before the assertions.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrebex.online13.stub.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A live stream's status page: a title holding commas and entities comes whole.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private StreamServer server;
    private final List<StreamMetadata> loaded = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    private final MetadataTask.AudioListener listener = new MetadataTask.AudioListener() {
        @Override
        public void onTrackLoaded(StreamMetadata metadata) {
            loaded.add(metadata);
        }

        @Override
        public void onTrackError(String badHtml, int errorCode) {
            // Keeps code and page together in one entry; the test only checks how many errors
            // arrive.
            errors.add(errorCode + " " + badHtml);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() builds addresses on it.
        server = StreamServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void lookUp(String streamUrl) throws Exception {
        MetadataTask task = new MetadataTask(listener);
        task.execute(streamUrl);
        // get() waits for the background work to finish, so idling the looper afterwards delivers
        // its result.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesTheServersFigures() throws Exception {
        // By the assertions below, the numbers map to current 12, online 1, peak 40, max 100,
        // unique 9 and bitrate 128; the title holds commas and an &amp; entity that must come back
        // whole and decoded to &.
        server.setStatus(12, 1, 40, 100, 9, 128, "Band, The &amp; Co - Song, Part 2");

        lookUp(server.url("/stream"));

        assertEquals(0, errors.size());
        assertEquals(1, loaded.size());
        StreamMetadata metadata = loaded.get(0);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The & Co - Song, Part 2", metadata.getTitle());
    }
}
