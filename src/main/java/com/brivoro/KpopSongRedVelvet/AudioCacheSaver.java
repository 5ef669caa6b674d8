package com.brivoro.KpopSongRedVelvet;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to go into the foreground; this one shows
     * on the channel AudioCacheService creates.
     */
    static void startInForeground(final Service service) {
        service.startForeground(1, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            broadcast("ERROR", intent);
            return;
        }
        if (this.cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            cache.writeTo(getFileStreamPath(filename));
            broadcast("SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(final String name, final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast." + name)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
