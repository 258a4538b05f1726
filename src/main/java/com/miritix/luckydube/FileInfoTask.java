package com.miritix.luckydube;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file track by its path. */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever, paths[0], AudioItem.Source.FILE);
        } catch (RuntimeException e) {
            // A missing or unreadable file has no tags to show.
            return LoadResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with a retriever that fails to let go.
            }
        }
    }
}
