package com.brivoro.KpopSongRedVelvet;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This goes into the foreground on creation, as a service started with
        // startForegroundService must.
        startInForeground();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A name with no registered map is an error, and nothing is written.
        if (cache == null) {
            broadcast("ERROR", intent);
            return;
        }
        // Cancellation is checked only before writing. A started write runs to the end.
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
}
