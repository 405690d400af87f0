/*
 * Keeps the cache records in an insertion-ordered map guarded by the object's own lock. Calls to
 * listeners and file deletion happen after the lock is released. A download's file path is made by
 * getTempPath from a hash of the URL. Once the download is done, setDownloaded strips the ".tmp"
 * suffix from the stored path, and setPath deletes files that a record stops naming. save writes a
 * snapshot in a versioned binary layout that load reads back in the same order, so records keep
 * their order across a save and load.
 */
package com.elrebex.online13;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by track URL, with the files they name in the app's cache
 * directory. It is saved to and read from a private file (such as audio_cache.dat) by
 * {@link #save} and {@link #load}. All methods may be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a file it no longer uses, and whether the deletion worked.
     */
    @FunctionalInterface
    public interface DeletionListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * A download goes to its file's path plus this suffix and is renamed when complete.
     */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * Written first by save; load rejects any file whose first int differs.
     */
    private static final int FILE_VERSION = 1;

    /**
     * A shared instance with no deletion listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile, so a listener set on one thread is seen by others without taking the lock. Each
     * use reads it into a local first, so the null check and the call see the same object.
     */
    volatile DeletionListener deleteListener;
    volatile AudioCache.StatusListener statusListener;

    /**
     * Guarded by this. LinkedHashMap keeps first-insertion order, and a put on an existing key
     * keeps its place, which merge relies on.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeletionListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the record for the key, or an empty record if the key is not in the cache.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A null or unknown key reports NONE rather than null.
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state, adding the key if it is new; the status listener hears of each change.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        // A null status is ignored, so setStatus never stores null as a state.
        if (key == null || status == null) return;
        boolean changed;
        synchronized (this) {
            // obtain adds a new record for an unknown key, so "changed" compares against that
            // record's initial state.
            CacheItem item = obtain(key);
            changed = (item.state != status);
            item.state = status;
        }
        // The listener runs outside the lock, so a listener that calls back into this map cannot
        // block on it.
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Marks the key's file as fully downloaded or not. A record that still names the temporary
     * download path then names the final path, where the downloader has put the file.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key == null) return;
        CacheItem item = obtain(key);
        item.downloaded = downloaded;
        // For example, ".../audio/ab12.mp3.tmp" becomes ".../audio/ab12.mp3". A path without the
        // suffix is kept as it is, and setting false never changes the path.
        if (downloaded) item.fileName = getFinalPath(item.fileName);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * The path of the key's file. A key that is not in the cache but is itself an absolute path
     * (as a record's fileName is) is returned as it is; anything else gives "".
     */
    public synchronized String getFilePath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        if (item != null) return (item.fileName != null) ? item.fileName : "";
        return new File(key).isAbsolute() ? key : "";
    }

    /**
     * Stores the progress (resume position) of a track that is in the cache.
     */
    public synchronized void setProgress(String key, int progress) {
        // Unlike setStatus and setDownloaded, an unknown key is ignored here and no record is
        // created.
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null) item.progress = progress;
    }

    /**
     * Points the key at a new file. A different file the record named before is deleted (the
     * temporary path of the same file does not count as different).
     */
    public void setPath(String key, String path) {
        if (key == null) return;
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldPath = item.fileName;
            // A null path is stored as "", so later reads never see null from this record.
            item.fileName = (path != null) ? path : "";
        }
        // Traced: an old "a.mp3" with a new "a.mp3.tmp" is kept, because getFinalPath of the new
        // path equals it. An old "a.mp3.tmp" with a new "a.mp3" is deleted. A null new path
        // deletes any non-empty old path. The deletion runs outside the lock because it is file
        // I/O.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path) &&
                !oldPath.equals(getFinalPath(path))) {
            File old = new File(oldPath);
            if (old.exists()) {
                // The listener hears only of files that existed; ok is false when delete failed.
                boolean ok = old.delete();
                DeletionListener listener = deleteListener;
                if (listener != null) listener.onDeleted(key, oldPath, ok);
            }
        }
    }

    /**
     * The directory that holds the cached audio files.
     */
    public String getDirectory() {
        Context context = NetworkState.getContext();
        if (context == null)
            throw new IllegalStateException("NetworkState.init(Context) has not been called");
        // Gives "<cacheDir>/audio". This only builds the path and does not create the directory.
        return new File(context.getCacheDir(), "audio").getPath();
    }

    /**
     * The path a download of the key is written to; {@link #getFinalPath} gives the file's path.
     * The name comes from the key, so each URL always has the same file.
     */
    public String getTempPath(String key) {
        return new File(getDirectory(), fileNameFor(key) + TEMP_SUFFIX).getPath();
    }

    /**
     * The final path of a download written to the given path.
     */
    static String getFinalPath(String path) {
        // For example, "x.mp3.tmp" gives "x.mp3". Null, or a path without the suffix, is returned
        // unchanged.
        return (path != null && path.endsWith(TEMP_SUFFIX)) ?
                path.substring(0, path.length() - TEMP_SUFFIX.length()) : path;
    }

    /**
     * Takes the records of another map. A record that is here already is replaced, but keeps
     * its file and downloaded flag when the other record names no file.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // copyEntries takes and releases the other map's lock before this map's lock is taken. So
        // two maps merging into each other never hold both locks, and the records changed below
        // are copies.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem ours = items.get(entry.getKey());
                // For example, ours is "/a.mp3" and downloaded while theirs names "". The result
                // keeps "/a.mp3" and downloaded=true but takes their state and progress.
                if (ours != null && (theirs.fileName == null || theirs.fileName.length() == 0)) {
                    theirs.fileName = ours.fileName;
                    theirs.downloaded = ours.downloaded;
                }
                // Replacing keeps an existing key's position; new keys go at the end.
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Writes the map to a private file of the app (first to a temporary file, which then
     * replaces the old one).
     */
    public void save(Context context, String fileName) throws IOException {
        // The snapshot is taken under the lock, so disk writes do not hold it. Changes made after
        // this line miss this save.
        List<Map.Entry<String, CacheItem>> entries = copyEntries();
        String tempName = fileName + TEMP_SUFFIX;
        // The layout is version and count, then per record: key, fileName (null written as ""),
        // downloaded, state name and progress. load reads the fields in exactly this order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // The rename runs only after try-with-resources has closed the stream, so the target is
        // replaced only by a fully written file. If the rename fails, the old file stays and the
        // temporary one is left behind.
        File target = context.getFileStreamPath(fileName);
        if (!context.getFileStreamPath(tempName).renameTo(target))
            throw new IOException("Unable to replace " + target);
    }

    /**
     * Reads a map saved by {@link #save}.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A loaded map has no deletion listener; one must be set before setPath can report
        // deletions.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            int version = in.readInt();
            if (version != FILE_VERSION)
                throw new IOException("Unknown cache file version " + version);
            int count = in.readInt();
            // A truncated file ends in an EOFException, so the whole load fails and no partial map
            // is returned.
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e) {
                    // A state name that no longer exists loads as NONE instead of failing the
                    // file.
                    item.state = CacheItem.CacheState.NONE;
                }
                item.progress = in.readInt();
                // If a key appears twice, the later record wins.
                map.items.put(key, item);
            }
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(),
                    new CacheItem(entry.getValue())));
        return entries;
    }

    /**
     * The caller must hold this map's lock; every caller here is synchronized.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A file name made from a hash of the URL, keeping the URL's extension (".mp3").
     */
    private static String fileNameFor(String key) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The mask keeps negative bytes from sign-extending, so each byte prints as exactly
            // two hex digits.
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            name = hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Only used if SHA-1 is unavailable; this gives a shorter name with more collisions.
            name = Integer.toHexString(key.hashCode());
        }
        String path = key.split("[?#]", 2)[0];
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot > slash && path.length() - dot <= 6 &&
                path.substring(dot + 1).matches("[A-Za-z0-9]+"))
            name += path.substring(dot);
        return name;
    }
}
