package com.miritix.luckydube;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track through its file descriptor, which it closes when done. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read. This task owns it and closes it on every path.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a stretch of the package file, so its offset and length are given.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever, null, AudioItem.Source.ASSET);
        } catch (RuntimeException e) {
            // A source the device cannot read has no tags to show.
            return LoadResult.empty();
        } finally {
            // The retriever is released before the descriptor it reads through is closed.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The tags are read; a descriptor that fails to close changes nothing for them.
            }
        }
    }
}
