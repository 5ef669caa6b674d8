package com.brivoro.KpopSongRedVelvet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the services started by AudioCacheService share: each result is broadcast as
 * "com.brivoro.KpopSongRedVelvet.NAME.broadcast.RESULT" with the extras the service was started
 * with, and a service being destroyed cancels the work it still has.
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * This is volatile because onDestroy runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    volatile boolean cancelled;
    private final String broadcastPrefix;

    AudioCacheWorker(final String name) {
        super(name);
        this.broadcastPrefix = "com.brivoro.KpopSongRedVelvet." + name + ".broadcast.";
    }

    /**
     * A service started with startForegroundService has to go into the foreground; this one shows
     * on the channel AudioCacheService creates.
     */
    final void startInForeground() {
        // Every worker uses notification id 1, so they share one foreground notification.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onDestroy() {
        // The flag is set before the service shuts down, so running work sees it at its next
        // check.
        this.cancelled = true;
        super.onDestroy();
    }

    final Intent result(final String name, final Intent intent) {
        // Example: AudioCacheLoader's "LOADED" becomes
        // "com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.LOADED", carrying all the
        // starting extras.
        return new Intent(this.broadcastPrefix + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent);
    }

    final void broadcast(final String name, final Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(name, intent));
    }
}
