/*
 * Runs one file deletion through AsyncTask: the work happens on a background thread and the
 * boolean result goes back to the callback on the main thread.
 */
package com.welnovia.djkopidangdutviralremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and tells the callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete returns false instead of throwing when nothing was
        // removed, a missing file included.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Called on the main thread, so the callback may update views; it must not be null.
        callback.onDeleted(result);
    }
}
