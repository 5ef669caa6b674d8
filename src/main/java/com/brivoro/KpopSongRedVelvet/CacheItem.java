package com.brivoro.KpopSongRedVelvet;

/**
 * One entry of an audio cache: the download URI as its key and the file it was saved to.
 */
public class CacheItem {
    public enum EntryStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty strings rather than null let path.length() and writeTo work on a new entry.
     */
    public String key = "";
    public String path = "";
    public EntryStatus status = EntryStatus.READY;
    public int progress;
    public boolean pinned;

    /**
     * This is a new object each time, so changing it never touches a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
