package com.miritix.luckydube;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback on the main thread whether they are
 * all gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /** A file that is gone afterwards counts as deleted, even if something else removed it first. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Every path is tried, even after an earlier one failed.
        for (String path : paths) {
            final File file = new File(path);
            // The delete result is ignored; only whether the file still exists decides success, so
            // an empty list gives true.
            file.delete();
            if (file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        callback.onDeleteResult(success);
    }
}
