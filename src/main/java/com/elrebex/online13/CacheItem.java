/*
 * Holds the four mutable fields of one cache record. A copy constructor duplicates all of them,
 * and a factory gives the default record for a key not in the cache.
 */
package com.elrebex.online13;

/**
 * One record of the audio cache: where the track's file is, whether it is fully downloaded, what
 * is happening to it now and its stored progress.
 */
public class CacheItem {

    /**
     * What is happening to a cached track.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    public boolean downloaded;
    public String fileName = "";  // full path of the cached file; empty if none yet
    public CacheState state = CacheState.NONE;
    public int progress;          // stored progress (resume position), 0 = from the start

    public CacheItem() {
    }

    /**
     * Copies field by field; the fileName reference is shared, since a String cannot change.
     */
    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A record for a key that is not in the cache: nothing downloaded, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
