package com.mivorio.dev137436.app218339;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; executing with no path throws. A missing file reports
        // false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the UI thread; the callback is held until then.
        callback.onDeleted(success);
    }
}
