package com.miritix.luckydube;

class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        throw new UnsupportedOperationException("issue 4: track info");
    }
}
