/*
 * Records that a track finished downloading in a named audio cache, and tells the app how that
 * went. Each request runs on the IntentService's worker thread. It checks that the downloaded file
 * still exists. It then takes the map AudioCacheService holds under that file name, or reads the
 * map from disk. It records the path, the downloaded flag and the status under the key, and saves
 * the map. Every handled request ends with exactly one local broadcast.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records a finished download in a cache file other than the current
 * one (action ...AudioCacheUpdater.action.SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and
 * PATH): the map registered under that name, or else the file's contents, gets the item marked
 * downloaded and is saved. It answers ...AudioCacheUpdater.broadcast.SAVED, CANCELLED (the
 * downloaded file is gone) or ERROR, carrying the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
            "com.elrebex.online13.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.elrebex.online13.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.elrebex.online13.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action gets no reply at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back in the reply, so receivers can tell which KEY and PATH a
        // reply answers.
        if (intent.getExtras() != null) reply.putExtras(intent.getExtras());
        if (path == null || !new File(path).exists()) {
            reply.setAction(BROADCAST + "CANCELLED");
        }
        else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // FileNotFoundException is an IOException, so it has to be caught in this
                    // inner block. That way a cache file that does not exist yet starts an empty
                    // map instead of producing an ERROR reply.
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    }
                    catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // When AudioCacheService holds a map, these updates change that shared object
                // before it is written back to fileName.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName);
                reply.setAction(BROADCAST + "SAVED");
            }
            catch (IOException e) {
                reply.setAction(BROADCAST + "ERROR");
                reply.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
