/*
 * Drives AudioCacheService under Robolectric against an in-process HttpServer that serves one
 * generated track at /track.mp3 and a 404 for every other path. setUp resets the host through
 * AudioHost.install and starts the server. It then registers a LocalBroadcastManager receiver that
 * records every cache and downloader broadcast into broadcasts, and starts the cache service on
 * the shared cache file. Started services do not run by themselves here, so runStartedServices
 * pops each queued start intent, runs that IntentService until its worker looper is idle, and then
 * idles the main looper so the broadcasts arrive in order. The registered cache maps are static
 * and outlive a service instance, so they are dropped in tearDown and on every simulated restart.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache through AudioCacheService: downloads from a local http server, saving and
 * loading the cache file, merging an activity's cache file, deleting a cached track. The
 * services it starts are run one after another as the system would run them: created, given
 * onStartCommand, their worker thread run until idle, destroyed; then the main looper delivers
 * their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String ACTIVITY_CACHE_FILE = "Audio71852_cache.dat";
    /**
     * Action prefixes: the receiver's filter and last() build full action names by appending
     * DOWNLOADED, DELETED, ERROR, LOADED or PROGRESS to these, and EXTRA prefixes every extra key
     * read back from a broadcast.
     */
    private static final String CACHE = "com.elrebex.online13.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.elrebex.online13.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elrebex.online13.extra.";

    /**
     * 100 KiB that the server always sends whole with its length declared, so the final PROGRESS
     * broadcast must report exactly 102400 bytes.
     */
    private final byte[] track = new byte[100 * 1024];
    /**
     * Filled on the main looper as broadcasts are delivered; last() scans it from the end, and
     * restartCacheService clears it so that later broadcasts are not confused with earlier ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Start ids for the IntentServices run by runIntentService; the count keeps increasing across
     * the whole test, so no two runs share an id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        // Each byte depends on its position, and the i / 256 term shifts every 256-byte block, so
        // consecutive blocks differ and a dropped, repeated or misplaced chunk fails
        // assertArrayEquals.
        for (int i = 0; i < track.length; i++) track[i] = (byte) (i * 31 + i / 256);
        // Port 0 lets the system pick a free port, which url() reads back, so no test depends on a
        // fixed port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/track.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length equals the body's length, so the client sees a fixed-length
                // response.
                exchange.sendResponseHeaders(200, track.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(track);
                }
            }
            else {
                // Length -1 sends no body; this 404 is what the downloader's ERROR message must
                // mention in missingUrlReportsError.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // What the app does before it starts the cache service
        NetworkState.init(app);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"})
            filter.addAction(CACHE + name);
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "ERROR");
        // An intent matches only if all of its categories are in the filter, so adding
        // CATEGORY_DEFAULT lets through broadcasts that carry it; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The receiver is registered before the service starts, so the broadcasts of the first
        // selectFile are recorded as well.
        startCacheService(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed first, then forgetCacheMaps drops the static registrations so
        // the next test starts without this test's cache.
        controller.destroy();
        forgetCacheMaps();
    }

    @Test
    public void downloadEndsDownloadedWithFileInCache() throws Exception {
        String url = url("/track.mp3");
        // The service is in the foreground with the downloading notification before anything is
        // fetched; the file arrives only once runStartedServices runs the queued start.
        assertTrue(cache.downloadFile(url));
        Notification notification = shadowOf(cache).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(app.getString(R.string.status_downloading),
                notification.extras.getString(Notification.EXTRA_TITLE));

        runStartedServices();

        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getFilePath(url));
        // The track must land under the app's cache directory.
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The last PROGRESS broadcast must report the whole 102400 bytes.
        assertEquals(track.length, last(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // Once the download ends, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the track is already there: nothing is downloaded and the service leaves
        // the foreground at once.
        assertTrue(cache.downloadFile(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void trackAskedForTwiceThenCancelledIsNotDownloaded() throws Exception {
        File target = new File(app.getCacheDir(), "twice.part");
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/track.mp3"))
                .putExtra(EXTRA + "TO_PATH", target.getPath())
                .putExtra(EXTRA + "TIMESTAMP", 1L);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create();
        // Two starts of the same request are queued, and then a CANCEL for the same URI with a
        // later TIMESTAMP is queued third, all before the worker runs anything.
        downloader.startCommand(0, 1).startCommand(0, 2);
        downloader.withIntent(new Intent("com.elrebex.online13.FileDownloader.action.CANCEL", null, app,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/track.mp3"))
                .putExtra(EXTRA + "TIMESTAMP", 2L)).startCommand(0, 3);
        // IntentService keeps its worker looper in this private field; idling it handles all three
        // queued intents in order, and afterwards the target file must not exist.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();

        assertFalse(target.exists());
    }

    @Test
    public void activityCacheIsMergedAndDeleted() throws Exception {
        // Selecting the activity's own file first makes the following download record into that
        // file, which is then checked to exist on disk.
        cache.selectFile(ACTIVITY_CACHE_FILE);
        runStartedServices();
        String url = downloadTrack();
        assertTrue(app.getFileStreamPath(ACTIVITY_CACHE_FILE).exists());

        // The restart drops the in-memory maps, so the track can only be known again if the
        // activity file is merged into the shared one.
        restartCacheService(ACTIVITY_CACHE_FILE);

        assertTrue(cache.isDownloaded(url));
        // Deletion of the merged file is polled for rather than asserted at once, which allows it
        // to complete after the service start has returned.
        waitFor(() -> !app.getFileStreamPath(ACTIVITY_CACHE_FILE).exists());
    }

    @Test
    public void missingUrlReportsError() throws Exception {
        // The server answers this path with a 404, which must leave the item in ERROR and not
        // downloaded, and must send both the cache's and the downloader's ERROR broadcasts.
        String url = url("/missing.mp3");
        assertTrue(cache.downloadFile(url));
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isDownloaded(url));
        assertNotNull(last(CACHE + "ERROR"));
        assertTrue(last(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    /** Starts the cache service and selects the shared cache file, as an audio screen does. */
    private void startCacheService(String activityCacheFile) throws Exception {
        // create() runs only onCreate, with no onStartCommand, so the tests drive the service
        // through direct calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectFile(CACHE_FILE);
        // The merge runs after the shared file is selected, so the activity's entries go into
        // audio_cache.dat.
        if (activityCacheFile != null) cache.mergeAndDelete(activityCacheFile);
        runStartedServices();
    }

    /** Ends the service and its process (the registered maps go), then starts it anew. */
    private void restartCacheService(String activityCacheFile) throws Exception {
        // Any service starts that the destroy queued are run before the maps are dropped and a new
        // instance is created.
        controller.destroy();
        runStartedServices();
        forgetCacheMaps();
        broadcasts.clear();
        startCacheService(activityCacheFile);
    }

    private String downloadTrack() throws Exception {
        String url = url("/track.mp3");
        assertTrue(cache.downloadFile(url));
        runStartedServices();
        assertTrue(cache.isDownloaded(url));
        return url;
    }

    private void runStartedServices() throws Exception {
        Intent intent;
        // Each start intent is popped once; a service that starts another service while it runs is
        // picked up by a later pass of this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every queued start must be an IntentService; asSubclass throws ClassCastException
            // for any other class, which fails the test.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            runIntentService(type.asSubclass(IntentService.class), intent);
            // Idling the main looper after each service delivers its local broadcasts before the
            // next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends IntentService> void runIntentService(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create()
                .startCommand(0, ++startId);
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // Destroyed only after the worker's queue is drained, so no queued intent is lost.
        service.destroy();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms each, about five seconds. Every round idles the main looper
        // so that broadcasts posted from other threads get delivered, and the final assert fails
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String action) {
        // Scans from the newest broadcast and returns null when none of that action arrived;
        // assertNotNull, or a NullPointerException on the caller's next call, then fails the test.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        return null;
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static void forgetCacheMaps() {
        // Passing null drops each file's registered map, the same step restartCacheService takes
        // to behave like a new process.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache(ACTIVITY_CACHE_FILE, null);
    }
}
