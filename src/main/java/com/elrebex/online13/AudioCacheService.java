/*
 * Keeps an in-memory map of audio cache items for the currently selected cache file. It
 * coordinates helper services that download audio, save and load cache files, and record downloads
 * into other files' maps, exchanging local broadcasts with them. Callers select a file and request
 * downloads or deletions, and four nested receivers react to the helpers' results by updating item
 * status, relaying events to activities as AudioCache broadcasts, and adjusting a count of active
 * downloads that keeps the service in the foreground. The busy and queue name fields and the
 * changedAt/savedAt pair are shared across these paths. onCreate must run first, since it creates
 * the broadcaster and registers the receivers the other paths depend on.
 */
package com.elrebex.online13;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service used to save and load the Audio Cache.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class AudioCacheService extends Service implements AudioCache {

    // Audio cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null until onCreate assigns it; every broadcast method and every receiver registration goes
     * through this instance.
     */
    LocalBroadcastManager broadcaster;  // broadcast support
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with the cache file name carried by incoming broadcasts to decide whether an event
     * concerns the active map. While it is empty, selectFile merges the existing map into the new
     * file instead of saving it first.
     */
    private String currentFileName = "";  // Used to avoid reloading the same file
    /**
     * Set by startSaver and reset to "" by the SAVED, CANCELLED and ERROR handlers; while it holds
     * a name, another save of that same name is not started.
     */
    private String savingFileName;        // Saving in progress?
    /**
     * Set by loadFile and reset to "" when the loader reports LOADED for the current file,
     * CANCELLED, FILE_NOT_FOUND or ERROR; while set, loadFile does not restart a load of the same
     * name.
     */
    private String loadingFileName;       // Loading in progress?
    /**
     * Started by the saver receiver once the running save has ended, then reset to ""; loadFile
     * and the LOADED handler also clear it when they reach the same name.
     */
    private String queuedFileName = "";   // File waiting to be loaded
    /**
     * Created lazily by addPendingUrl and set back to null whenever it becomes empty, so null
     * means no pending downloads; isPending treats null as not pending.
     */
    private Set<String> pendingUrls;      // URLs that are enqueued to be downloaded
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCache.StatusListener listener;
    /**
     * Raised in download and lowered by the receivers, clamped at zero. Reaching zero triggers
     * saveIfChanged and stopForeground in the completion paths.
     */
    private int activeDownloads;
    /**
     * hasUnsavedChanges compares these two. changedAt moves on every status change and merge,
     * savedAt only when the saver reports SAVED for the file being saved.
     */
    private long changedAt;  // last change to cache
    private long savedAt;    // last save time

    /**
     * Relays the outcome of a deletion performed by the map: success sends DELETED with the key
     * and path, failure sends ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeletionListener deleteListener = (key, path, Success) -> {
        if (Success) broadcastDeleted(key, path);
        else broadcastErrorMessage(key,
                getString(R.string.unable_to_delete_file, path));
    };

    /**
     * The starting map; onCreate replaces it when it is null or EMPTY, and setCurrentFile and
     * merge loads swap it for other instances.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Register an AudioCacheMap by filename.
     *
     * @param fileName - the name of the cache file that holds
     *                   the data for this map (ignored if null or empty)
     * @param map - the AudioCacheMap to store; if null then the file is unregistered
     *
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so "" never becomes a registry key.
        if (fileName != null && fileName.length() > 0) {
            // Built on first registration; a ConcurrentHashMap so that reads and writes from
            // different threads see consistent entries.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                // A null map removes the entry; for example registerCache("a", null) unregisters
                // "a".
                if (map != null) cacheMaps.put(fileName, map);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Get the AudioCacheMap that is associated with the given file name.
     *
     * @param fileName - the name of the cache file that holds
     *                   the data for this map
     *
     * @return  map - the AudioCacheMap; null if the file is unavailable
     *
     */
    public static AudioCacheMap getCache(String fileName) {
        // Stays null for a null or empty name, or if nothing has been registered yet.
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    private void saveIfChanged() {
        // Saves only when a status change or merge is newer than the last confirmed save. The save
        // goes through startSaver, so it is skipped while the same file is already being saved.
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Records a persistent "notfound_" + fileName flag in the private "AudioCacheService"
     * preferences; mergeAndDelete reads the same key to skip that file on later calls.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    // apply writes asynchronously, so the flag is visible in memory at once even
                    // before it reaches disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the file name travels in the intent, so the map is registered under that name first,
     * which lets the saver obtain it with getCache.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saver.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain service before that.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * With no map registered under the name, a new map (holding the previous cache if merge is
     * set) becomes current at once and is filled when the LOADED broadcast arrives. With a map
     * already registered, it is adopted and, if merge is set, the previous cache is merged into
     * it first.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(deleteListener);
            // Carries the old entries into the fresh, empty map, so items already known stay
            // visible while the file is loading.
            if (merge && oldCache != null) cache.merge(oldCache);
            cache.statusListener = statusListener;
            // Registered under the new name before the load is requested, so the name already
            // resolves to this map when LOADED arrives.
            registerCache(fileName, cache);
            loadFile(fileName);
        }
        else {
            // The adopted map gets this service's listeners so its deletions and status changes
            // produce this service's broadcasts.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        // Set only after the map is in place, so the receivers' isForCurrentFile checks match the
        // map now held in cache.
        currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        return (changedAt > savedAt);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused by download and the PROGRESS handler, which only change the text
        // and progress before each build. The "audio_cache" channel id matches the channel
        // onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            String channel_id = "audio_cache";
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channel_id)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    private void addPendingUrl(String url) {
        // Set semantics: adding a URL that is already pending has no effect.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    // AudioCache passes a listener for followup service actions
    private StatusListener statusListener = (key, status) -> {
        // Any status change marks the cache as dirty, so the next saveIfChanged or ONLY_IF_CHANGED
        // save will write it.
        changedAt = System.currentTimeMillis();
        final String BaseTag = "com.elrebex.online13.AudioCache.broadcast.";
        // Send a custom notification using the local broadcaster
        Intent intent = new Intent();
        intent.setAction(BaseTag + "STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum constant name, so receivers compare strings rather than
        // enum values.
        intent.putExtra("com.elrebex.online13.extra.STATUS", status.name());
        intent.putExtra("com.elrebex.online13.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
        // Call the listener, if any
        if (listener != null) listener.onStatusChanged(key, status);
    };

    /**
     * Handles FileDownloader broadcasts. An event applies when it is tagged with the current cache
     * file name or its URI is already an item of the current map; otherwise only DOWNLOADED does
     * anything, by forwarding to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String FileBaseTag = "com.elrebex.online13.FileDownloader.broadcast.";
            String file = intent.getStringExtra("com.elrebex.online13.extra.AUDIO_CACHE_FILENAME");
            // Tags come from the AUDIO_CACHE_FILENAME extra that download and cancelDownload
            // attach from currentFileName.
            boolean isForCurrentFile = (file != null && file.equals(currentFileName));

            // Marks the item DOWNLOADING and records it as pending, so its later DOWNLOADED,
            // CANCELLED or ERROR counts against activeDownloads even if the current file changes
            // meanwhile.
            if ((FileBaseTag + "DOWNLOADING").equals(action)) {
                String uri = intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.elrebex.online13.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(uri);
                    // Propagate download start to activities
                    String TAG = "com.elrebex.online13.AudioCache.broadcast.";
                    Intent success = new Intent();
                    success.setAction(TAG + "DOWNLOADING");
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra("com.elrebex.online13.extra.FROM_URI", uri);
                    success.putExtra("com.elrebex.online13.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(success);
                }
            }
            if ((FileBaseTag + "DOWNLOADED").equals(action)) {
                String uri = intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Both the downloaded flag and the status are updated; the flag is what
                    // isDownloaded and download check before fetching again.
                    if (isForCurrentFile || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.elrebex.online13.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        // Handle autoplay
                        if (intent.getBooleanExtra("com.elrebex.online13.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Can't send intent, ignore
                                }
                            }
                        }
                        // Evaluated before the URL is removed from pendingUrls, since removal
                        // would make isPending false.
                        boolean fromLocalDownload = isForCurrentFile || isPending(uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            // Reset to null when empty, keeping null as the only no-pending state.
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        // Propagate download success to activities
                        broadcastDownloaded(uri, path);
                        // Only downloads this service started change the count. With two active,
                        // the first completion leaves one and does nothing more; the second
                        // reaches zero, saves if changed and leaves the foreground.
                        if (fromLocalDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);  // Service no longer needs to be persistent
                            }
                        }
                    }
                    // Propagate "downloaded" status to updater
                    if (!isForCurrentFile) {
                        String path = intent.getStringExtra("com.elrebex.online13.extra.TO_PATH");
                        if (file != null && file.length() > 0 && uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent update = new Intent("com.elrebex.online13.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) update.putExtras(intent.getExtras());
                            update.putExtra("com.elrebex.online13.extra.AUDIO_CACHE_FILENAME", file);
                            update.putExtra("com.elrebex.online13.extra.KEY", uri);
                            update.putExtra("com.elrebex.online13.extra.PATH", path);
                            // Start the background service
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ((FileBaseTag + "PROGRESS").equals(action)) {
                // Only downloads that belong here update the notification; the progress values
                // default to 0 when absent.
                String uri = intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cache.contains(uri))) {
                    long totalBytes =
                            intent.getLongExtra("com.elrebex.online13.extra.TOTAL_BYTES", 0);
                    long progressBytes =
                            intent.getLongExtra("com.elrebex.online13.extra.PROGRESS_BYTES", 0);
                    String path = intent.getStringExtra("com.elrebex.online13.extra.TO_PATH");
                    String name = "";
                    // Keeps the text after the last '/', or after the last '\' if there is no '/';
                    // for example "dir/sub/track.mp3" becomes "track.mp3", and a path with neither
                    // separator is shown whole.
                    if (path != null) {
                        name = path;
                        final char sepChar = '/';
                        final char altChar = '\\';
                        int pos = name.lastIndexOf(sepChar);
                        if (pos < 0) pos = name.lastIndexOf(altChar);
                        if (pos >= 0) name = name.substring(pos + 1);
                    }
                    // Update status bar notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so progress updates replace the
                    // foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // DOWNLOAD CANCELLED ... UPDATE THE DISPLAY
            else if ((FileBaseTag + "CANCELLED").equals(action)) {
                String uri = intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
                // A cancellation marks the item CANCELLED, then does the same pending-set and
                // counter bookkeeping as a completed download.
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (isForCurrentFile || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);  // Service no longer needs to be persistent
                        }
                    }
                }
            }
            // DOWNLOAD ERROR OCCURRED
            else if ((FileBaseTag + "ERROR").equals(action)) {
                String uri = intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
                // An error marks the item ERROR and relays an ERROR broadcast before the same
                // pending-set and counter bookkeeping.
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage =
                            intent.getStringExtra("com.elrebex.online13.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the FILE extra; without one,
                    // broadcastError sends an ERROR whose FILE extra is "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.elrebex.online13.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.elrebex.online13.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(error);
                    }
                    else
                        broadcastError();

                    if (isForCurrentFile || isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);  // Service no longer needs to be persistent
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the file recorded in savingFileName. Each
     * outcome clears that flag and then starts any queued load, so a queued load waits for the
     * save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String BaseTag =
                    "com.elrebex.online13.AudioCacheSaver.";
            if ((BaseTag + "broadcast.SAVED").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // After this stamp hasUnsavedChanges is false until the next status change or
                    // merge moves changedAt past it.
                    savedAt = System.currentTimeMillis();
                    // Propagate save success to activities
                    String TAG = "com.elrebex.online13.AudioCache.";
                    Intent saved = new Intent();
                    saved.setAction(TAG + "broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(saved);
                    // Turn off the cache saver busy flag
                    savingFileName = "";
                    // Load the next queued file if needed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ((BaseTag + "broadcast.CANCELLED").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Propagate save cancellation to activities
                    broadcastCancelled(fileName);
                    // Turn off the cache saver busy flag
                    savingFileName = "";
                    // Load the next queued file if needed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ((BaseTag + "broadcast.ERROR").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Propagate error message to activities
                    broadcastError();
                    // Turn off the cache saver busy flag
                    savingFileName = "";
                    // Load the next queued file if needed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request: normal loads of the current file,
     * and loads flagged MERGE_AND_DELETE from mergeAndDelete, which fold another file into the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String BaseTag =
                    "com.elrebex.online13.AudioCacheLoader.broadcast.";
            if ((BaseTag + "LOADED").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge load: adopts the loaded map, merges the current map into it, registers
                    // the result under the current name, deletes the source file, marks it not
                    // found and unregisters its name.
                    if (intent.getBooleanExtra("com.elrebex.online13.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cache && cache != null)
                                        newCache.merge(cache);
                                    cache = newCache;
                                    // The merged map now answers for the current file name, so
                                    // later saves write the merged content there.
                                    registerCache(currentFileName, cache);
                                }
                                // Delete the merged cache file
                                File audioCacheFile = getFileStreamPath(fileName);
                                String path = audioCacheFile.getAbsolutePath();
                                if (audioCacheFile.exists()) {
                                    // Deletion runs in the background and its result is ignored;
                                    // the not-found flag below is set either way.
                                    FileDeleteTask deleter = new FileDeleteTask(
                                        deleted -> { });
                                    deleter.execute(path);
                                }
                                // Flagged so later mergeAndDelete calls for this name do not start
                                // another load.
                                markNotFound(AudioCacheService.this, fileName);
                                // Unregister the merged cache
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null ) {
                                    cacheMaps.remove(fileName);
                                }
                                // The merged map differs from what is on disk for the current
                                // file, so it is marked as changed for the next saveIfChanged.
                                changedAt = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Replace the cache with the one that was loaded
                        setCurrentFile(fileName, true);
                        // Clear the queued file if it was this one
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Mark the cache as changed
                        changedAt = System.currentTimeMillis();
                        // Propagate load success to activities
                        broadcastLoaded(fileName);
                        // Turn off the cache loader busy flag
                        loadingFileName = "";
                    }
                }
            }
            else if ((BaseTag + "CANCELLED").equals(action)) {
                // Only a cancellation of the load in progress is relayed; others are ignored.
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Propagate load cancel to activities
                    broadcastCancelled(fileName);
                    // Turn off the cache loader busy flag
                    loadingFileName = "";
                }
            }
            else if ((BaseTag + "FILE_NOT_FOUND").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                // A missing merge source is flagged so mergeAndDelete skips it next time; a
                // missing current-load file is reported as an error instead.
                if (intent.getBooleanExtra("com.elrebex.online13.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    // Propagate load error to activities
                    broadcastError();
                    // Turn off the cache loader busy flag
                    loadingFileName = "";
                }
            }
            else if ((BaseTag + "ERROR").equals(action)) {
                String fileName = intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
                // Errors from merge loads are ignored; only an error for the load in progress is
                // relayed and clears the busy flag.
                if (!intent.getBooleanExtra("com.elrebex.online13.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Propagate load error to activities
                        broadcastError();
                        // Turn off the cache loader busy flag
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file's
     * map. Only keys still pending here change the download count and can end the foreground
     * state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String FileBaseTag = "com.elrebex.online13.AudioCacheUpdater.broadcast.";
            if ((FileBaseTag + "SAVED").equals(action)) {
                String key = intent.getStringExtra("com.elrebex.online13.extra.KEY");
                if (key != null && key.length() > 0) {
                    // The path comes from the updater's PATH extra, which the forwarding code
                    // fills from the downloader's TO_PATH.
                    String path = intent.getStringExtra("com.elrebex.online13.extra.PATH");
                    // Handle autoplay
                    if (intent.getBooleanExtra("com.elrebex.online13.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Can't send intent, ignore
                            }
                        }
                    }
                    // A key pending here was requested through this service's download or seen as
                    // DOWNLOADING, so its completion must lower activeDownloads.
                    boolean fromLocalDownload = isPending(key);
                    if (fromLocalDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        // Propagate download success to activities
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);  // Service no longer needs to be persistent
                        }
                    }
                    else {
                        // Propagate "downloaded" status to any activity
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ((FileBaseTag + "CANCELLED").equals(action)) {
                String key = intent.getStringExtra("com.elrebex.online13.extra.KEY");
                // Cancellations and errors reported by the updater only matter for keys still
                // pending here; they clear the key and lower the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);  // Service no longer needs to be persistent
                    }
                }
            }
            else if ((FileBaseTag + "ERROR").equals(action)) {
                String key = intent.getStringExtra("com.elrebex.online13.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);  // Service no longer needs to be persistent
                    }
                }
            }
        }
    }

    /**
     * Generic error with FILE set to "" and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.elrebex.online13.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.elrebex.online13.extra.FILE", "");
        broadcaster.sendBroadcast(error);
    }

    /**
     * Error carrying both the affected key and a readable message, as used for failed deletions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent error = new Intent();
        error.setAction("com.elrebex.online13.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.elrebex.online13.extra.ERROR_MESSAGE", message);
        error.putExtra("com.elrebex.online13.extra.FILE", file);
        broadcaster.sendBroadcast(error);
    }

    final void loadFile(String fileName) {
        // Skips null, empty, and a name whose load is already running, so repeated LOAD_CACHE
        // requests for one file start one load.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // Started as a plain service, unlike the saver, which is started in the foreground.
            startService(loader);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * Relays a save or load cancellation under the AudioCache action namespace with the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        String TAG = "com.elrebex.online13.AudioCache.";
        cancelled.setAction(TAG + "broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(cancelled);
    }

    /**
     * Relays a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent success = new Intent();
        String TAG = "com.elrebex.online13.AudioCache.broadcast.";
        success.setAction(TAG + "DOWNLOADED");
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra("com.elrebex.online13.extra.FROM_URI", from);
        success.putExtra("com.elrebex.online13.extra.TO_PATH", to);
        broadcaster.sendBroadcast(success);
    }

    /**
     * Relays a successful deletion with the item key and the removed file's path.
     */
    final void broadcastDeleted(String from, String to) {
        Intent deleted = new Intent();
        String TAG = "com.elrebex.online13.AudioCache.broadcast.";
        deleted.setAction(TAG + "DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.elrebex.online13.extra.FROM_URI", from);
        deleted.putExtra("com.elrebex.online13.extra.TO_PATH", to);
        broadcaster.sendBroadcast(deleted);
    }

    /**
     * Relays that a cache file was loaded or merged, carrying its name.
     */
    final void broadcastLoaded(String fileName) {
        Intent saved = new Intent();
        saved.setAction("com.elrebex.online13.AudioCache.broadcast.LOADED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Load another cache file and merge it into the current cache, deleting it afterwards.
     * Files that were found missing before are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        // Requires a non-null name; an empty name does nothing.
        if (fileName.length() > 0) {
            int length = fileName.length();
            boolean notFound = false;
            if (length > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A file once reported missing or already merged is flagged here and is not
                    // requested again.
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The MERGE_AND_DELETE extra makes the loader's reply take the merge branch in the
            // loader receiver instead of replacing the current map.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.elrebex.online13.extra.FILENAME", fileName);
                loader.putExtra("com.elrebex.online13.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    public final void selectFile(String fileName) {
        // Requires a non-null name; an empty name does nothing.
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) return;
                // With no current file yet, the existing map's entries are merged into the newly
                // selected file rather than saved under a name.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // Save the old cache before switching files
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Switches without merging, so the new file starts from its own registered or loaded
            // data; also reached when no map exists at all.
            setCurrentFile(fileName, false);
        }
    }

    final boolean isPending(String url) {
        // Null-safe for both the set and the URL.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Download a new file and add/update it in the cache.
     *
     * @param value - the URI of the item
     *
     * @return true if the file is being downloaded or is already cached; false otherwise
     */
    public final boolean downloadFile(String value) {
        // Plain download: no forced re-download, no autoplay and no callback.
        return download(value, false, false, null);
    }

    public final boolean download(String value, boolean resume, boolean autoplay, PendingIntent onSuccess) {
        // A URL already pending returns true without touching the count or notification.
        if (isPending(value)) {
            // No need to process more than once
            return true;
        }
        // Show the download notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted before the outcome is known. The count drops when a DOWNLOADED, CANCELLED or
        // ERROR broadcast arrives for a pending URL, or at once when no download is queued, and
        // the foreground state ends when it reaches zero.
        activeDownloads++;
        // Uses the same notification id as the progress updates so they update this foreground
        // notification.
        startForeground(R.id.audio_download_notification, notification);
        String path;
        if (cache != null && value != null && value.length() > 0) {
            // Downloads again when resume is set, the item is not marked downloaded, or its file
            // is missing. Because of short-circuiting, path is assigned only when the third test
            // runs, which is guaranteed whenever the else branch is reached.
            if (resume || !cache.isDownloaded(value) || !(new File(path = cache.getFilePath(value))).exists()) {
                // Without a network the request falls through to the final decrement and returns
                // false.
                if (NetworkState.isAvailable()) {
                    cache.setStatus(value, CacheItem.CacheState.QUEUED);
                    // Download the file
                    new File(cache.getDirectory()).mkdirs();
                    // The item's path is switched to its temporary path before the download
                    // starts, so the TO_PATH sent below, read back through getFilePath, is that
                    // temporary path.
                    path = cache.getTempPath(value);
                    cache.setPath(value, path);  // change it right away
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.elrebex.online13.extra.FROM_URI", value);
                    intent.putExtra("com.elrebex.online13.extra.TO_PATH", cache.getFilePath(value));
                    intent.putExtra("com.elrebex.online13.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elrebex.online13.extra.AUTOPLAY", autoplay);
                    // Tagged with the current file name so the receivers can match results even
                    // after another file has been selected.
                    intent.putExtra("com.elrebex.online13.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.elrebex.online13.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onSuccess != null)
                        intent.putExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT", onSuccess);
                    intent.putExtra("com.elrebex.online13.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // Responses of type text/html are listed as unacceptable for this download.
                    intent.putStringArrayListExtra("com.elrebex.online13.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Marked pending only after the downloader has been started; the matching
                    // decrement comes from the receivers.
                    addPendingUrl(value);
                    return true;
                }
            }
            else {
                // File already present: marked READY and reported as ALREADY_IN_CACHE, and the
                // count is lowered at once since no download was queued.
                cache.setStatus(value, CacheItem.CacheState.READY);
                // Propagate download success to activities
                String BaseTag =
                        "com.elrebex.online13.AudioCache.broadcast.";
                Intent success = new Intent();
                success.setAction(BaseTag + "ALREADY_IN_CACHE");
                success.addCategory(Intent.CATEGORY_DEFAULT);
                success.putExtra("com.elrebex.online13.extra.FROM_URI", value);
                success.putExtra("com.elrebex.online13.extra.TO_PATH", path);
                broadcaster.sendBroadcast(success);
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);  // Service no longer needs to be persistent
                }
                return true;
            }
        }
        // Reached for no map, a null or empty value, or no network; the count raised above is
        // undone and false is returned.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);  // Service no longer needs to be persistent
        }
        return false;
    }

    public final void cancelDownload(String value) {
        // Only items in QUEUED or DOWNLOADING state get a cancel request; the downloader's
        // CANCELLED broadcast then updates status and the count through the receiver.
        if (cache != null && value != null && value.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(value);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                final String ACTION_CANCEL_DOWNLOADS =
                        "com.elrebex.online13.FileDownloader.action.CANCEL";
                Intent intent = new Intent(ACTION_CANCEL_DOWNLOADS,
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elrebex.online13.extra.FROM_URI", value);
                intent.putExtra("com.elrebex.online13.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elrebex.online13.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String value) {
        // Returns false without acting when there is no map, the value is null or empty, or no
        // network is available.
        if (cache != null && value != null && value.length() > 0 &&
                NetworkState.isAvailable()) {
            // Returns true for any downloaded item, including one whose path is empty and where
            // nothing is deleted.
            if (cache.isDownloaded(value)) {
                final String path = cache.getFilePath(value);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // Delete the file in background
                        FileDeleteTask deleter = new FileDeleteTask(
                                deleted -> {
                                    // Runs when the background deletion finishes; only on success
                                    // is the item reset to not downloaded and READY.
                                    if (deleted) {
                                        cache.setDownloaded(value, false);
                                        cache.setStatus(value, CacheItem.CacheState.READY);
                                        // Propagate deletion success to activities
                                        broadcastDeleted(value, path);
                                    }
                                    else {
                                        // Propagate deletion failure to activities
                                        broadcastErrorMessage(value,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                        deleter.execute(path);
                        return true;
                    }
                    else {
                        // File is already gone: mark it as not downloaded
                        cache.setDownloaded(value, false);
                        cache.setStatus(value, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // AudioCache Methods

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy drops the map these accessors fall back to empty values instead of
        // failing.
        return (cache != null) ?
                cache.getItem(key) :
                CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String key) {
        return (cache != null && cache.contains(key));
    }

    @Override
    public final boolean isDownloaded(String key) {
        return (cache != null && cache.isDownloaded(key));
    }

    @Override
    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }

    @Override
    public final void setProgress2(String key, int percentComplete) {
        if (cache != null) cache.setProgress(key, percentComplete);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    // Service Methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true; // Enable rebind
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Get the task command
        String command = intent.getAction();

        // START SERVICE ...
        if (command.equals("com.elrebex.online13.AudioCache.action.START")) {
            // Nothing to do
        }

        // SAVE CACHE ...
        else if (command.equals("com.elrebex.online13.AudioCache.action.SAVE_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
            // A missing or empty file name falls back to the current file.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save happens only when changedAt is newer than
            // savedAt; otherwise it always goes to saveCache.
            if (!intent.getBooleanExtra("com.elrebex.online13.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges())
                saveCache(fileName);
        }

        // LOAD CACHE ...
        else if (command.equals("com.elrebex.online13.AudioCache.action.LOAD_CACHE")) {
            String fileName =
                    intent.getStringExtra("com.elrebex.online13.extra.FILENAME");
            // Same fallback to the current file as for saving.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        }

        // SET ITEM ...
        else if (command.equals("com.elrebex.online13.AudioCache.action.SET_ITEM")) {
            // Do nothing
        }

        // DOWNLOAD ...
        else if (command.equals("com.elrebex.online13.AudioCache.action.DOWNLOAD")) {
            // FROM_URI holds the item URI that download and deleteCachedFile use as the cache key.
            String fileName =
                    intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
            // The OVERWRITE extra is passed as download's resume flag, forcing a fresh download
            // even when the file exists.
            boolean overwrite =
                    intent.getBooleanExtra("com.elrebex.online13.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.elrebex.online13.extra.AUTOPLAY", false);
            PendingIntent onSuccess =
                    intent.getParcelableExtra("com.elrebex.online13.extra.AUTOPLAY_INTENT");
            download(fileName, overwrite, autoplay, onSuccess);
        }

        // DELETE ...
        else if (command.equals("com.elrebex.online13.AudioCache.action.DELETE")) {
            String fileName =
                    intent.getStringExtra("com.elrebex.online13.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        // START_NOT_STICKY: the system will not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up the broadcast support
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Have to do this for Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Oreo+ ... create notification channel
            // The channel id must stay "audio_cache" to match the builder in
            // getNotificationBuilder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            importance);
            // Hidden on the lock screen, with no badge, lights or vibration, matching the low
            // importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        // Every status change in the map now runs statusListener, which marks the cache as changed
        // and broadcasts.
        cache.statusListener = statusListener;
        // Each receiver listens only for its helper's action namespace with CATEGORY_DEFAULT,
        // matching the category the helpers' broadcasts are expected to carry.
        if (downloaderReceiver == null) {
            // Define broadcasts to and from downloader service
            String BaseTag = "com.elrebex.online13.FileDownloader.broadcast.";
            IntentFilter filter =
                    new IntentFilter(BaseTag + "DOWNLOADED");
            filter.addAction(BaseTag + "DOWNLOADING");
            filter.addAction(BaseTag + "PROGRESS");
            filter.addAction(BaseTag + "CANCELLED");
            filter.addAction(BaseTag + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver and register it if needed
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final String BaseTag =
                    "com.elrebex.online13.AudioCacheSaver.";
            // Set up broadcast from saver service
            IntentFilter filter =
                    new IntentFilter(BaseTag + "broadcast.SAVED");
            filter.addAction(BaseTag + "broadcast.CANCELLED");
            filter.addAction(BaseTag + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver and register it if needed
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Busy flags start cleared when the receivers that clear them are registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final String BaseTag =
                    "com.elrebex.online13.AudioCacheLoader.broadcast.";
            // Set up broadcast from loader service
            IntentFilter filter =
                    new IntentFilter(BaseTag + "LOADED");
            filter.addAction(BaseTag + "FILE_NOT_FOUND");
            filter.addAction(BaseTag + "CANCELLED");
            filter.addAction(BaseTag + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver and register it if needed
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final String BaseTag =
                    "com.elrebex.online13.AudioCacheUpdater.broadcast.";
            // Set up broadcast from updater service
            IntentFilter filter =
                    new IntentFilter(BaseTag + "SAVED");
            filter.addAction(BaseTag + "CANCELLED");
            filter.addAction(BaseTag + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // create the receiver and register it if needed
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast is handled while the map is
        // being released.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Check for unsaved changes to the audio cache
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached so a map still registered in the static registry stops
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        // Call parent
        super.onDestroy();
    }
}
