/*
 * Deletes each given path on a background thread and reports one combined result to an optional
 * callback on the main thread.
 */
package com.elrebex.online13;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and then tells its callback, on the main thread, whether
 * they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Hears whether the deletion worked.
     */
    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only if the file still exists, so a path that was already
            // missing does not make the result false.
            if (!file.delete() && file.exists()) deleted = false;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onDeleted(deleted);
    }
}
