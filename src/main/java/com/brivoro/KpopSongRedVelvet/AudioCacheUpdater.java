package com.brivoro.KpopSongRedVelvet;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY becomes
 * downloaded and pinned at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Only SET_DOWNLOADED is handled. Any other action ends with no broadcast.
        if (intent == null
                || !"com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.KEY");
        try {
            final File file = getFileStreamPath(filename);
            // The registered map is preferred, so an in-memory copy sees the change. Otherwise the
            // file is read, and a missing file starts an empty map.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map is not registered; only the file changes.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            if (this.cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            // Each setter takes the map's lock on its own, so a reader may see the path before the
            // pin and status.
            cache.setPath(key, intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.EntryStatus.DOWNLOADED);
            cache.writeTo(file);
            broadcast("SAVED", intent);
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", intent);
        }
    }
}
