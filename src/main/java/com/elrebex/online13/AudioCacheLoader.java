/*
 * Loads a saved cache file on the IntentService worker thread, one request at a time, and reports
 * the outcome as a local broadcast. The reply intent gets its file name and merge flag before the
 * load is tried. Only the action, plus an error message on failure, then depends on the outcome.
 * The MERGE_AND_DELETE flag is not used here; it is only passed back so the receiver can decide
 * what to do with the loaded map.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that reads an audio cache file into an AudioCacheMap and registers the map under
 * the file name (AudioCacheService.registerCache) before it answers
 * ...AudioCacheLoader.broadcast.LOADED. A missing file gives FILE_NOT_FOUND, a bad one ERROR.
 * Each answer carries the FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.elrebex.online13.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.elrebex.online13.extra.FILENAME";
    private static final String EXTRA_MERGE = "com.elrebex.online13.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // A request without the flag is answered with false.
        reply.putExtra(EXTRA_MERGE, intent.getBooleanExtra(EXTRA_MERGE, false));
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            AudioCacheService.registerCache(fileName, map);
            reply.setAction(BROADCAST + "LOADED");
        }
        catch (FileNotFoundException e) {
            reply.setAction(BROADCAST + "FILE_NOT_FOUND");
        }
        catch (IOException e) {
            reply.setAction(BROADCAST + "ERROR");
            reply.putExtra("com.elrebex.online13.extra.ERROR_MESSAGE", e.toString());
        }
        // Sent in every case, so each request with an intent gets exactly one reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
