/*
 * Adds further tests to AudioScreenJobs for screens that offer the extra jobs. They cover setting
 * a track as the ringtone through the write-settings and storage permission flow, sharing,
 * scrolling to the current track, and downloading, playing and deleting the web track through the
 * cache. Like the base class, it runs on the screen that the concrete subclass passes up and steps
 * the app's services with the inherited ServiceHost.
 */
package com.elrebex.online13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The further jobs of the audio screens that offer them: sounds, sharing, going to the current
 * track and the cache of web tracks.
 */
public abstract class AudioScreenFullJobs extends AudioScreenJobs {

    private final Application app = RuntimeEnvironment.getApplication();

    AudioScreenFullJobs(Class<? extends Activity> screen) {
        super(screen);
    }

    /**
     * Sets the shadow AppOpsManager's answer to the write-settings check for this app's uid and
     * package.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void trackBecomesTheRingtoneAfterThePermissionFlowButTheLiveStreamIsRefused() throws Exception {
        // MediaStoreStandIn is registered under the MediaStore authority, so the ringtone insert
        // and the later query both reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Activity activity = open().get();
        // With write settings refused, confirming the dialog must send the user to the system's
        // write-settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(contextEntry(activity, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The activity returns from that screen with the mode now allowed, and storage is then
        // granted under request code 1, so the flow can finish and make row 0's track the default
        // ringtone.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        services.run();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (Cursor entry = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Morning Tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }

        // Row 3 is the live stream, which the screen refuses to set as a sound and reports in a
        // toast.
        activity.onContextItemSelected(contextEntry(activity, 3, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        Activity activity = open().get();
        // Group 4 on row 1 shares the track; the sent text is the listening_to string holding that
        // row's title.
        activity.onContextItemSelected(contextEntry(activity, 1, 4));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackScrollsToIt() throws Exception {
        Activity activity = open().get();
        // Playing row 4 makes it the current track.
        tap(activity, 4);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is scrolled away from row 4 first, so only the goto action can bring that row
        // back into view.
        list.scrollToPosition(0);
        services.run();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        services.run();
        assertEquals(4, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void remoteTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        Activity activity = open().get();
        // Group 11 on row 4, the web track, starts its download. After stepping, the file is in
        // the shared cache and AudioService plays it from there rather than streaming it.
        activity.onContextItemSelected(contextEntry(activity, 4, 11));
        services.run();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String url = AudioHost.server.url("/remote.wav");
        assertTrue(cache.isDownloaded(url));
        AudioService player = services.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        File file = new File(cache.getFilePath(url));
        assertTrue(file.isFile());

        activity.onContextItemSelected(contextEntry(activity, 4, 19));
        // Group 19 asks for deletion; up to 200 rounds of 10 ms are allowed for both the file and
        // the cache entry to go.
        for (int i = 0; i < 200 && (file.exists() || cache.isDownloaded(url)); i++) {
            Thread.sleep(10);
            services.run();
        }
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }
}
