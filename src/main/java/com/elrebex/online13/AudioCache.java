/*
 * Declares how callers read and update cache records by key, and the callback that reports status
 * changes. The key is the track URL throughout, and every method takes it as its first argument.
 */
package com.elrebex.online13;

/**
 * The audio cache as its clients see it: one record per track URL, with its download state, file
 * path and stored progress.
 */
public interface AudioCache {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    void setDownloaded(String key, boolean downloaded);

    void setProgress2(String key, int percentComplete);

    void setStatus(String key, CacheItem.CacheState status);
}
