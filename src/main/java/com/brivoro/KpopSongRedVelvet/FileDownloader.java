package com.brivoro.KpopSongRedVelvet;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries the extras it was started with, so its
 * receiver reads back the cache file name and the autoplay request.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String EXTRA = "com.brivoro.KpopSongRedVelvet.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // TO_PATH is required. It is read before the try, ahead of any broadcast.
        final File toFile = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // This is sent before connecting, so it arrives even for fetches that fail.
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code deletes the target and reports ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after each read, before writing, and the partial
                    // file is removed.
                    if (this.cancelled) {
                        toFile.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // progress is reported at most five times a second
                    if (System.currentTimeMillis() - lastProgressTime >= 200) {
                        lastProgressTime = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(result("PROGRESS", intent)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes));
                    }
                }
            }
            // This is sent only after both streams closed, so the file is complete on disk.
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // A URI that is not HTTP fails the cast and is reported here like any other error.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // The connection is released on every path, cancel included.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(final Intent intent, final String message) {
        // Every error removes whatever was written to TO_PATH.
        new File(intent.getStringExtra(EXTRA + "TO_PATH")).delete();
        LocalBroadcastManager.getInstance(this).sendBroadcast(result("ERROR", intent)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
