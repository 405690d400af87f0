/*
 * Holds an ordered list of tracks and a current index, and steps through them by repeat and
 * shuffle mode. The track list and the index are guarded by the list's own monitor. advance and
 * previous both walk playOrder, which is either the row order or a kept shuffled permutation of
 * the row indexes. PlaylistExpander turns four parallel string arrays into a new Playlist and
 * checks a volatile cancel flag between tracks. PlaylistLoader wraps toJson output in a file with
 * a save timestamp, and reads it back in two steps: open, then readPlaylist, which calls fromJson.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks that an audio screen shows and the audio service plays: the tracks, the
 * current one, the repeat and shuffle modes and the playback state. Built by a PlaylistExpander,
 * saved and read back as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * OFF stops after the last track, ONE_TRACK plays the current track again when it ends,
     * ALL_TRACKS starts over after the last track.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** How the playlist was made: AUTOMATIC is built from a screen's track arrays. */
    public enum PlaylistType {AUTOMATIC}

    /**
     * Why the playlist moves on: MANUAL is the user's next/previous, TRACK_ENDED is the end of
     * the current track, which repeats it under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    /** The owner's identity (the activity's class name): lists with the same id match. */
    public String id;
    public String name;
    public String title;
    public String source;
    public String description;
    public String version;
    /** The assets folder of the local tracks; null or empty means the top of the assets. */
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    /**
     * The modes and the playback state are volatile because they are also read without the list's
     * lock; the adapter, for one, reads playbackState when it builds a row menu.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Guarded by this object's monitor: every method here that touches it is synchronized, and
     * containsAll copies another list's items under that list's lock.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Holds -1 or a valid index: setCurrentIndex rejects any other value, and advance and previous
     * only assign entries of playOrder, which are row indexes.
     */
    private int currentIndex = -1;
    /** The shuffled play order (indexes into items); null until shuffle() makes one. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    /**
     * Package-private, so lists are made inside this package; here that is PlaylistExpander.build
     * and fromJson.
     */
    Playlist() {
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public synchronized AudioItem get(int index) {
        // hasIndex and items.get run under the same lock, so the bounds check cannot go stale
        // before the read.
        return hasIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrent() {
        // With no current track the index is -1, which hasIndex rejects, so this returns null.
        return get(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index outside the list is ignored.
     */
    public synchronized void setCurrentIndex(int index) {
        // Example with 3 tracks: 2 sets the index and -1 clears it, while 3 or -2 leave it
        // unchanged.
        if (index == -1 || hasIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean hasIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    /**
     * The first index holding the same track (AudioItem.isSameTrack), or -1.
     */
    public synchronized int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Tracks are matched with isSameTrack rather than equals, and the first match wins
                // when a track appears twice.
                if (item.isSameTrack(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The first index of a track with this url, or -1.
     */
    public synchronized int indexOfUrl(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                // equals is called on the argument, so a track whose url is null is skipped
                // instead of throwing.
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * True when the other list belongs to the same owner (same id), whatever tracks a later load
     * or expansion gave it. False for null.
     */
    public boolean matches(Playlist other) {
        // Identity is checked first, so a list with a null id still matches itself; two distinct
        // lists with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * True only for the very same list object, whose tracks and current index are shared.
     */
    public boolean isSameList(Playlist other) {
        return other == this;
    }

    /**
     * True when every track of the other list is also in this one. False for null.
     */
    public boolean containsAll(Playlist other) {
        if (other == null) {
            return false;
        }
        List<AudioItem> otherItems;
        // The other list is copied under its own lock, and that lock is released before this
        // list's lock is taken. Two threads comparing two lists in opposite directions therefore
        // never each hold one lock while waiting for the other.
        synchronized (other) {
            otherItems = new ArrayList<>(other.items);
        }
        // One hold of this lock covers the whole scan, so the tracks cannot change between two
        // indexOf calls.
        synchronized (this) {
            for (AudioItem item : otherItems) {
                if (indexOf(item) == -1) {
                    return false;
                }
            }
        }
        // An empty other list gets here at once and counts as contained.
        return true;
    }

    /**
     * True when the index is the current track and it has something to play, so the player's
     * pause, stop and rewind act on that track.
     */
    public synchronized boolean isPlayableAt(int index) {
        AudioItem item = get(index);
        // An empty url counts as nothing to play, and a track that is not current gives false even
        // when it has a url.
        return item != null && index == currentIndex && item.url != null && item.url.length() > 0;
    }

    /**
     * Makes a new random play order, which starts with the current track (if any) so the tracks
     * not heard yet follow it. The list's own order (the rows) is not changed.
     */
    public synchronized void shuffle() {
        // Example with 4 tracks and current 2: the others, 0, 1 and 3, are shuffled, say to 3, 0,
        // 1; then 2 is put first, giving 2, 3, 0, 1. With no current track, all indexes are
        // shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (hasIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // The array's length equals the track count at this moment, which is how playOrder tells
        // later that the order no longer fits.
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track and returns whether there is one to play. A track's end repeats it
     * under ONE_TRACK; otherwise the next track in play order follows (the shuffled order under
     * SHUFFLE). After the last track ALL_TRACKS starts over, and the other modes stop there and
     * return false, leaving the last track current. With no current track the first one starts.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        // On an empty list playOrder would give an empty array and order[0] would throw, so it
        // returns first.
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        if (!hasIndex(currentIndex)) {
            // Under SHUFFLE with no current track, order[0] is a random track rather than row 0.
            currentIndex = order[0];
            return true;
        }
        // Only the end of a track repeats it; a manual next still moves on under ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example in SEQUENTIAL with 3 tracks and current 1: position is 1, so track 2 becomes
        // current. From track 2 there is no next, so ALL_TRACKS goes back to 0, while OFF, or
        // ONE_TRACK on a manual next, returns false.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        // currentIndex stays on the last track in play order, so the caller sees the list stopped
        // there.
        return false;
    }

    /**
     * Moves to the track before the current one in play order and returns whether it moved.
     * Before the first track ALL_TRACKS wraps to the last one; the other modes stay on the first
     * track. With no current track the first one becomes current.
     */
    public synchronized boolean previous() {
        // playOrder would be empty here, and order[0] below would throw.
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        if (!hasIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentIndex);
        // Example with the shuffled order 2, 3, 0, 1 and current 0: position is 2, so track 3
        // becomes current.
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        // At the first track with no wrap, currentIndex is unchanged and the caller is told
        // nothing moved.
        return false;
    }

    /**
     * The order tracks are played in: the rows' order, or under SHUFFLE the shuffled order, made
     * now if the list has none that fits.
     */
    private int[] playOrder() {
        // The shuffled order is kept across calls, so repeated next and previous walk the same
        // permutation. It is remade only when it is missing or its length no longer matches the
        // track count.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The row order is built fresh on each call and never stored, so it always matches the
        // current size.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Gives -1 when the index does not appear in the order.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when some track is not a bundled asset (a remote file or a live stream), so the list is
     * built by the playlist manager in the background and kept saved. A playlist of local tracks
     * only is built directly. Tracks without a type code are typed by their url.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks the longer of the two arrays, so an extra type code or an extra file is still
        // checked; the missing side is passed to fromCode as null.
        for (int i = 0; i < Math.max(types.length, files.length); i++) {
            String code = i < types.length ? types[i] : null;
            String url = i < files.length ? files[i] : null;
            if (AudioItem.TrackType.fromCode(code, url) != AudioItem.TrackType.LOCAL) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lists an activity shares with the audio service are compared and changed on the main
     * thread only; throws IllegalStateException on any other thread.
     */
    public static void checkState() {
        // A thread without a Looper gets null from myLooper, which also differs from the main
        // Looper, so it throws as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    // JSON form, written and read by PlaylistLoader.

    synchronized JSONObject toJson() throws JSONException {
        // On Android, org.json drops a key when it is put with a null value, so fields left null
        // are simply absent from the saved object.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("source", source);
        json.put("description", description);
        json.put("version", version);
        json.put("folder", folder);
        json.put("type", type != null ? type.name() : null);
        // Both modes are written by name; fromJson requires both and maps them back with valueOf.
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        // Saved as a row index, so it is only meaningful together with the tracks in the same
        // saved order.
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        // A fresh list that no other thread can see yet, so its items are filled without taking
        // its lock.
        Playlist playlist = new Playlist();
        playlist.id = AudioItem.optString(json, "id");
        playlist.name = AudioItem.optString(json, "name");
        playlist.title = AudioItem.optString(json, "title");
        playlist.source = AudioItem.optString(json, "source");
        playlist.description = AudioItem.optString(json, "description");
        playlist.version = AudioItem.optString(json, "version");
        playlist.folder = AudioItem.optString(json, "folder");
        // An unknown enum name makes valueOf throw IllegalArgumentException, which is rethrown as
        // JSONException so callers handle one error type for a bad file.
        try {
            String type = AudioItem.optString(json, "type");
            playlist.type = type != null ? PlaylistType.valueOf(type) : null;
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        // getJSONArray throws when tracks is missing; an empty array gives an empty list.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        // Applied after the tracks, so setCurrentIndex can check the index against them. For
        // example, a saved 5 with 3 tracks loaded leaves the index at -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's private files. The file's
     * "timestamp" (when it was saved) comes first, so open can tell the age before the playlist
     * is built. The state is volatile: other threads cancel a load by setting it to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Moves from PENDING to RUNNING, then to DONE or FAILED; fail and finish never overwrite
         * CANCELLED, so a cancel set while a load runs is kept.
         */
        public volatile LoadState state = LoadState.PENDING;

        /** When the opened file was saved (epoch ms); 0 before open. */
        public long timestamp;

        /**
         * The list to save, or, after readPlaylist, the list that was read.
         */
        private Playlist playlist;
        /**
         * The parsed file kept by open for readPlaylist; it stays null until open succeeds.
         */
        private JSONObject json;

        /** A loader that reads a playlist with open and readPlaylist. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist with save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file and its header (timestamp). Does nothing once cancelled. A missing file
         * throws FileNotFoundException, an unreadable one IOException; both leave the loader
         * FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader neither reads the file nor changes its state.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                String text;
                // try-with-resources closes the stream even when reading fails.
                try (InputStream in = context.openFileInput(filename)) {
                    text = readAll(in);
                }
                json = new JSONObject(text);
                // A missing timestamp makes getLong throw JSONException, which is turned into an
                // IOException below.
                timestamp = json.getLong("timestamp");
            } catch (FileNotFoundException e) {
                fail();
                throw e;
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Builds the playlist of the opened file. Null when cancelled or not opened; a file
         * whose tracks cannot be read throws IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Without a successful open, json is null; this then returns null and leaves the state
            // as it was.
            if (isCancelled() || json == null) {
                return null;
            }
            try {
                // The playlist sits under the playlist key next to timestamp, the layout save
                // writes.
                playlist = Playlist.fromJson(json.getJSONObject("playlist"));
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file", e);
            }
            // finish sets DONE unless a cancel arrived in the meantime.
            finish();
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file. A save
         * is never cut short, so the file is always whole.
         */
        public void save(Context context, String filename) throws IOException {
            // Only a loader made with a playlist can save; one made with the no-argument
            // constructor throws here.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoadState.RUNNING;
            try {
                JSONObject file = new JSONObject();
                // Taken before the write, so the timestamp is the time the save began.
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                file.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any earlier file of this name and keeps it private to the
                // app.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // Encoded as UTF-8, the charset readAll decodes with.
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write the playlist", e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        private void fail() {
            if (!isCancelled()) {
                state = LoadState.FAILED;
            }
        }

        private void finish() {
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * The whole stream is collected in 8 KB chunks before decoding, so a multi-byte UTF-8
         * character split across two reads is still decoded whole.
         */
        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a Playlist from settings and the screen's four parallel track arrays (files, titles,
     * descriptions and type codes). The playlist manager runs it on its worker thread and may
     * cancel it from another one; a cancelled build returns null.
     */
    public static class PlaylistExpander {

        /**
         * Used as the playlist's name when name is null.
         */
        public String key;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String name;
        public String title;
        public String source;
        public String description;
        public String version;
        public String folder;

        /**
         * Volatile, so a cancel from another thread is seen by build's checks between tracks.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * Each entry is {url, title, description, type code} in that order, as addTracks stores
         * it.
         */
        private final List<String[]> tracks = new ArrayList<>();

        /**
         * For the screen given: its class name is the id. The name is the key unless set.
         */
        public PlaylistExpander(Context context) {
            // Ids come from the class name, so every expander made for the same screen produces
            // lists that matches treats as the same.
            this.id = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string arrays.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; a missing title or description is empty and a missing type
         * is taken from the file's url. Null arrays count as empty.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // The files array sets the count, and entries of the other arrays past its
                    // length are ignored. Example: 3 files with 2 titles give the third track an
                    // empty title.
                    tracks.add(new String[]{files[i], at(titles, i), at(descriptions, i),
                            types != null && i < types.length ? types[i] : null});
                }
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // Example: titles of length 2 at index 2 give an empty string, and so does a null
            // entry.
            return values != null && index < values.length && values[index] != null ?
                    values[index] : "";
        }

        /**
         * Makes the playlist, with no current track. Null when cancelled before or during the
         * build; an unknown type code throws IllegalArgumentException.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Set only after the first cancel check; a cancel arriving later is caught by the
            // checks in and after the loop.
            state = PlaylistLoader.LoadState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name != null ? name : key;
            playlist.title = title;
            playlist.source = source;
            playlist.description = description;
            playlist.version = version;
            playlist.folder = folder;
            playlist.type = type;
            // Null modes on the expander fall back to the defaults, because advance and toJson use
            // the list's modes without null checks.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            for (String[] track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                // A null file becomes an empty url and every other file is trimmed, so no track
                // built here has a null url.
                String url = track[0] != null ? track[0].trim() : "";
                playlist.items.add(new AudioItem(url, track[1], track[2],
                        AudioItem.TrackType.fromCode(track[3], url)));
            }
            // Checked again after the loop, so a cancel that comes after the last track still
            // yields null.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            // May be called from any thread; build checks it before starting, before each track
            // and after the last one.
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
