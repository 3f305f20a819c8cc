/*
 * A mutable record of one track's cache status, file name and saved position; copy() duplicates
 * every field into a new item, so changing the copy leaves the source as it was.
 */
package com.dev.app.najwa.karam;

/** One tracked track of the download cache. AudioCacheMap hands out copies. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the track's file is in the cache directory. */
    public boolean downloaded;

    /** Name of the local file inside the cache directory; empty when none was chosen. */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    /** Saved playback position in milliseconds. */
    public int progress;

    /**
     * Same as a new instance: not downloaded, empty file name, state NONE, progress 0.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
