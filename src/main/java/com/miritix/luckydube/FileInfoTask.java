package com.miritix.luckydube;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file track by its path. */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... paths) {
        // A new retriever for each task; the finally block releases it whatever happens.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is read.
            retriever.setDataSource(paths[0]);
            return readTags(retriever, paths[0], AudioItem.Source.FILE);
        } catch (RuntimeException e) {
            // A missing or unreadable file has no tags to show.
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
