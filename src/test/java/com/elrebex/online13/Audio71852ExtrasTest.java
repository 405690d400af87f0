/*
 * Drives the audio screen end to end under Robolectric through the static helpers of
 * Audio71852Test. These tests share its services host, which setUp here replaces before each test.
 * The ringtone test follows the full flow: it asks for the write-settings screen, returns from it,
 * grants storage, lets the service copy the asset, and then reads the new row back from a media
 * store provider registered in setUp. Other tests compare shared text and the live stream's dialog
 * against the status page served by AudioHost.server. The last test tracks one downloaded file
 * through playing, a network change, a simulated restart and deletion.
 */
package com.elrebex.online13;

import static com.elrebex.online13.Audio71852Test.contextEntry;
import static com.elrebex.online13.Audio71852Test.open;
import static com.elrebex.online13.Audio71852Test.row;
import static com.elrebex.online13.Audio71852Test.services;
import static com.elrebex.online13.Audio71852Test.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio screen's other jobs: sounds, sharing, live-stream info and the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio71852ExtrasTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AudioHost.install();
        // services is Audio71852Test's static field, imported here, so open, row and waitForDialog
        // all use the host made in this line.
        services = ServiceHost.forAudio();
        // MediaStoreStandIn answers for the media store authority, so the rows that
        // SetRingtoneService inserts can be queried back below.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app-op mode that the shadow AppOpsManager reports for this uid
        // and package. The ringtone test flips it to steer the screen through the ask-and-return
        // path.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void trackBecomesTheRingtoneAfterThePermissionFlow() throws Exception {
        Audio71852 activity = open().get();
        // With the app-op errored, choosing the ringtone entry on row 0 first shows a dialog
        // asking to open the settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(contextEntry(activity, 0, 1));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        // The settings screen must have been started for a result; receiveResult later matches the
        // result to this same intent.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The mode is switched to allowed before the result is delivered, so the activity finds
        // the setting writable when it handles the result.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow application first and then reported to the activity,
        // as the system's answer would be.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // This run lets the ringtone service copy the file and set the default.
        services.run();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        try (Cursor entry = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Morning Tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // Equal lengths show that the whole asset was copied into the public folder.
            assertEquals(new File("src/main/assets/morning_tone.ogg").length(), copy.length());
        }

        // Asking for the alarm sound (group 3) on the live stream row ends in a toast naming that
        // sound, instead of a copy.
        activity.onContextItemSelected(contextEntry(activity, 3, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        Audio71852 activity = open().get();
        // Group 4 is sharing. For a file track the text is exactly the listening-to phrase.
        activity.onContextItemSelected(contextEntry(activity, 1, 4));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Evening Tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Once the live stream is playing, the share menu adds the stream url after a space.
        row(activity, 3).performClick();
        services.run();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(activity.getString(R.string.listening_to, "Radio 13 Live") + " " + AudioHost.server.url("/stream"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStreamInfoShowsTheServersFigures() throws Exception {
        Audio71852 activity = open().get();
        activity.onContextItemSelected(contextEntry(activity, 3, 6));
        // The dialog title joins the station title and the current song from the status page with
        // a blank line.
        waitForDialog(activity, "Radio 13 Live\n\nMorning Show");
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        // The figures come from the status page 12,1,40,100,9,128: 12 current listeners with 9
        // unique, and 128 kbps.
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(figures, figures.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void badStatusPageShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        Audio71852 activity = open().get();
        AudioHost.server.setBadStatus();
        try {
            activity.onContextItemSelected(contextEntry(activity, 3, 6));
            waitForDialog(activity, "Radio 13 Live");
            // lastBadHtml keeps the url whose status page could not be read.
            assertEquals(AudioHost.server.url("/stream"), activity.lastBadHtml);
        } finally {
            // A readable page is served again, so the second request can only show the title alone
            // if the screen skips asking the server.
            AudioHost.server.setStatus(12, 1, 40, 100, 9, 128, "Morning Show");
        }
        // The first dialog must be gone; otherwise waitForDialog would accept it again and the
        // check would prove nothing.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onContextItemSelected(contextEntry(activity, 3, 6));
        waitForDialog(activity, "Radio 13 Live");
    }

    @Test
    public void remoteTrackIsDownloadedPlayedFromTheCacheKeptOffWiFiAndAcrossARestartAndDeleted() throws Exception {
        ActivityController<Audio71852> controller = open();
        Audio71852 activity = controller.get();
        // Group 11 on the remote row downloads the track, then plays it.
        activity.onContextItemSelected(contextEntry(activity, 4, 11));
        services.run();
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String url = AudioHost.server.url("/remote.wav");
        assertTrue(cache.isDownloaded(url));
        AudioService player = services.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Tone", player.getCurrentItem().title);
        // Not streaming means the player is reading the downloaded file.
        assertFalse(player.isStreaming());

        // Left and opened again on mobile data, the screen still counts the track as downloaded.
        controller.pause().stop();
        services.run();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        controller.restart().resume();
        services.run();
        assertTrue(cache.isDownloaded(url));

        controller.pause().stop().destroy();
        services.run();
        // Dropping the registered cache and making a new host means the next screen sees only what
        // was written to storage, as after a restart.
        AudioCacheService.registerCache("audio_cache.dat", null);
        services = ServiceHost.forAudio();
        activity = open().get();
        cache = AudioCacheService.getCache("audio_cache.dat");
        assertTrue(cache.isDownloaded(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.isFile());

        // Group 19 on the same row deletes the download.
        activity.onContextItemSelected(contextEntry(activity, 4, 19));
        // The sleeps let work on other threads finish, checking up to 200 times, about two seconds
        // in total, until both the file and the cache entry are gone.
        for (int i = 0; i < 200 && (file.exists() || cache.isDownloaded(url)); i++) {
            Thread.sleep(10);
            services.run();
        }
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }
}
