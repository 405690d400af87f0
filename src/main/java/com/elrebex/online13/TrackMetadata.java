/*
 * Holds three tag strings that read fills from a MediaMetadataRetriever whose data source the
 * caller has already set.
 */
package com.elrebex.online13;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows.
 */
final class TrackMetadata {

    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the retriever's data source; a missing tag is empty.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When the year tag is empty the date tag is used instead, so year holds whatever format
        // that tag has.
        if (metadata.year.isEmpty()) {
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for a missing tag. Turning that into "" means no field is
        // null after read.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
