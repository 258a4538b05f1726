package com.miritix.luckydube;

class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
    }

    @Override
    protected LoadResult doInBackground(android.content.res.AssetFileDescriptor... params) {
        throw new UnsupportedOperationException("issue 4: track info");
    }
}
