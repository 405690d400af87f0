/*
 * Holds one playlist track and converts it to and from JSON for saved playlists, and to and from a
 * Parcel for intents. The JSON form stores the track type by its lower-case code and leaves out
 * null fields. The Parcel form stores the type by its enum name. isSameTrack compares only the
 * fields that identify a track, so an item whose artist, album or year were filled in later still
 * matches its earlier copy.
 */
package com.elrebex.online13;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it is played from (its url and track type) and what is shown
 * for it (title, description and, once known, artist, album and year).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The code is the one used in the playlists' "_types" arrays and in
     * the saved playlist files.
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder when one is set. */
        LOCAL("local"),
        /** A http(s) file that is streamed and can be downloaded into the audio cache. */
        REMOTE("remote"),
        /** A http(s) live stream, which has no end and cannot be downloaded. */
        LIVE("live");

        /**
         * fromCode matches this ignoring case and surrounding spaces, and toJson writes it
         * unchanged.
         */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * A missing code is taken from the url: a http(s) url is a remote file, anything else a
         * bundled asset. An unknown code throws IllegalArgumentException.
         */
        static TrackType fromCode(String code, String url) {
            if (code == null || code.trim().length() == 0) {
                String lower = url != null ? url.trim().toLowerCase() : "";
                return (lower.startsWith("http://") || lower.startsWith("https://")) ?
                        REMOTE : LOCAL;
            }
            String trimmed = code.trim();
            for (TrackType type : values()) {
                if (type.code.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    /**
     * LOCAL only until set; fromJson and the Parcel constructor always overwrite it.
     */
    public TrackType trackType = TrackType.LOCAL;

    /**
     * Leaves every field null except trackType; fromJson fills the rest.
     */
    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A new item with empty texts, standing for "no track"; it is the same track as no real item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.LOCAL);
    }

    public boolean isLocal() {
        return trackType == TrackType.LOCAL;
    }

    /**
     * Remote files and live streams are both played from the network.
     */
    public boolean isStream() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    /**
     * Only remote files can be cached; live streams count as streams but are never cacheable.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * The same url, title and track type; artist, album and year are found out later and are
     * not compared.
     */
    public boolean isSameTrack(AudioItem other) {
        // Null matches only null, so two items from empty() are the same track, while an item with
        // a null url never matches one with an empty url.
        return other != null && trackType == other.trackType &&
                same(url, other.url) && same(title, other.title);
    }

    /**
     * False when either item is null.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && first.isSameTrack(second);
    }

    /**
     * Null-tolerant string equality used for url and title.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * JSONObject.put drops a key whose value is null, so only set fields are saved, and fromJson
     * reads the missing keys back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("type", trackType.code);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem();
        item.url = optString(json, "url");
        item.title = optString(json, "title");
        item.description = optString(json, "description");
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.year = optString(json, "year");
        try {
            // An unknown type code is rethrown as JSONException, so code reading a playlist file
            // handles it like malformed JSON.
            item.trackType = TrackType.fromCode(optString(json, "type"), item.url);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        return item;
    }

    /**
     * Null for a missing or null value (JSONObject.optString would give "" or "null").
     */
    static String optString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    @Override
    public String toString() {
        // Falls back to the url when the title is null or empty; with no url either, the result is
        // the text "null".
        return title != null && title.length() > 0 ? title : String.valueOf(url);
    }

    // Parcelable

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one side
        // without the other shifts every later value.
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The enum name is parceled, not the code, so valueOf rather than fromCode reads it back.
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        // Nothing parceled here holds file descriptors.
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
