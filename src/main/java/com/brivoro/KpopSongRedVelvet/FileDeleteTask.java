package com.brivoro.KpopSongRedVelvet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean successful);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // No paths at all gives true.
        boolean successful = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A file that could not be deleted but is already gone still counts as success.
            if (!file.delete() && file.exists()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(final Boolean successful) {
        // This runs on the main thread; the listener may be null.
        if (this.listener != null) {
            this.listener.onResult(successful);
        }
    }
}
