package com.miritix.luckydube;

import android.os.AsyncTask;

class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    FileDeleteTask(DeleteCallback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        throw new UnsupportedOperationException("issue 6: cache");
    }
}
