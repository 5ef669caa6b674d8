package com.brivoro.KpopSongRedVelvet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY becomes
 * downloaded and pinned at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null
                || !"com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.KEY");
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            if (this.cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            cache.setPath(key, intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.PATH"));
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.EntryStatus.DOWNLOADED);
            cache.writeTo(file);
            broadcast("SAVED", intent);
        } catch (IOException | RuntimeException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(final String name, final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
