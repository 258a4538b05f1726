package com.miritix.luckydube;

class MetadataTask extends TrackInfoTask<String> {

    MetadataTask(TrackInfoListener listener) {
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        throw new UnsupportedOperationException("issue 4: track info");
    }
}
