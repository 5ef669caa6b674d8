package com.brivoro.KpopSongRedVelvet;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. A file that
 * AudioCacheService flagged "notfound_" after merging it away is not merged again.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
        // An empty name is reported as ERROR, not FILE_NOT_FOUND.
        if (filename == null || filename.length() <= 0) {
            broadcast("ERROR", intent);
            return;
        }
        final boolean merge = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.MERGE_AND_DELETE", false);
        final File file = getFileStreamPath(filename);
        // The notfound_ flag is read only when merging. A plain load still reads a flagged file.
        if ((merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false))
                || !file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        // This map has no delete callback. If the file holds more entries than the default size,
        // the dropped entries' files are still deleted, but no one is told.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.readFrom(file);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        // Cancellation is checked only after the whole read, so a destroyed service never
        // registers a half-used map.
        if (this.cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.registerCache(filename, cache);
        broadcast("LOADED", intent);
    }
}
