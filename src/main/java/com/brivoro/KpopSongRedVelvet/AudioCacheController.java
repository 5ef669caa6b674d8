package com.brivoro.KpopSongRedVelvet;

import android.app.PendingIntent;

/**
 * The audio cache as its bound callers use it.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls this on every status set, including a set to the same status, while
     * holding the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.EntryStatus status);
    }

    /**
     * The PendingIntent goes with the autoplay request.
     */
    boolean queueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pi);

    boolean downloadFile(String key);

    boolean removeFromCache(String key);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isEntryCached(String key);

    void setEntryPinned(String key, boolean pinned);

    String getEntryPath(String key);

    String getCurrentCachePath();

    /**
     * Unlike getEntryPath, this gives the key itself while the entry is not cached.
     */
    String getEntryLocation(String key);

    void setEntryStatus(String key, CacheItem.EntryStatus status);

    void setEntryProgress(String key, int progress);

    void setEntryProgressStatus(String key, int progress, CacheItem.EntryStatus status);
}
