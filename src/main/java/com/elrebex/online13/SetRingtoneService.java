/*
 * The work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * track, the playlist folder and the sound type from the extras, then calls setSound, which does
 * all the work and reports failure only by throwing. setSound picks the public folder with
 * directoryFor and names the copy with fileNameOf. It streams the bytes from openTrack, replaces
 * the media store row for that path, and makes the new row's uri the default for the type. Every
 * non-null intent that returns normally ends with exactly one local broadcast, RINGTONE_SET or
 * ERROR.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound: copies the
 * bundled asset, or the file already downloaded into the audio cache, to the public folder for
 * that kind of sound, adds it to the media store and sets it as the default. Broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.elrebex.online13.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /** The audio cache that AudioCacheService keeps, where downloaded tracks are found. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends without any broadcast, so a listener waiting for a result hears
        // nothing.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the ringtone. Any value other than the three RingtoneManager
        // types fails later in directoryFor.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setSound(item, folder, type);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // Because the result carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // This is checked first, so no folder is created for a request without a track.
        if (item == null || item.url == null || item.url.length() == 0) {
            throw new IOException("No track");
        }
        // directoryFor throws for an unknown type before any folder or file is touched.
        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // The same url always gives the same file name, so setting a track again overwrites its
        // earlier copy. Two urls that differ only in characters that fileNameOf replaces end up
        // sharing one file.
        File target = new File(directory, fileNameOf(item.url));
        // try-with-resources closes both streams even when the copy throws. FileOutputStream
        // truncates any existing file before writing.
        try (InputStream in = openTrack(item, folder);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String path = target.getAbsolutePath();
        // getContentUriForPath picks the external or internal audio table from the path. The
        // delete and the insert below both use that same table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Setting the same track again replaces its old media store entry.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A missing or empty title falls back to the copy's file name, for example
        // morning_tone.ogg.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : target.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(target.getName()));
        // Exactly one of the three flags is true for each type that directoryFor accepts. IS_MUSIC
        // is false, so the copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null uri means no row exists, so there is nothing to make the default.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // RingtoneManager only logs when it refuses a sound, so the setting is read back.
        if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("The sound was not set: " + uri);
        }
    }

    /**
     * A bundled asset (under the playlist's folder when it has one), or else the track's file in
     * the audio cache, which must have been downloaded already.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // With folder "tones" and url "a.ogg" the asset opened is "tones/a.ogg". With a null or
        // empty folder it is "a.ogg".
        if (item.isLocal()) {
            return getAssets().open(folder != null && folder.length() > 0 ?
                    folder + "/" + item.url : item.url);
        }
        // A cache that is not registered is treated the same as a track that has not been
        // downloaded.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if (cache == null || !cache.isDownloaded(item.url)) {
            throw new IOException("The track has not been downloaded: " + item.url);
        }
        return new FileInputStream(cache.getFilePath(item.url));
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * The last part of the asset name or URL path, with anything but letters, digits, '.', '-'
     * and '_' made '_'.
     */
    static String fileNameOf(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A url ending in '/' leaves an empty name, which becomes "sound". A name such as ".ogg"
        // becomes "sound.ogg", so the copy never starts with a dot.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "sound" + name;
        }
        return name;
    }

    private static String mimeTypeOf(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
