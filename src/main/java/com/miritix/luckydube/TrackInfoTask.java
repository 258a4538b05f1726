package com.miritix.luckydube;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and hands it to the listener on the main thread.
 * A cancelled task never reaches onPostExecute, so once the progress dialog is cancelled the
 * listener hears nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    interface TrackInfoListener {
        /**
         * The item is what the task read, as a track of its own, or null when it read nothing:
         * a task gets only an address or a descriptor, never the playlist item it was started for.
         */
        void onTrackInfoReady(AudioItem item, LoadResult result);
    }

    private final TrackInfoListener listener;
    // Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
    private AudioItem found;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Keeps the item that was read for the listener and gives back the result. */
    LoadResult found(AudioItem item, LoadResult result) {
        found = item;
        return result;
    }

    /**
     * Reads the tags of the retriever's source. The title tag is the result's name; the bitrate
     * tag, in bits per second, its bitrate in kbps. With neither there is nothing to show.
     */
    LoadResult readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Source source) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // On the empty result found() is never called, so the listener gets a null item.
        if (title == null && bitrate == null)
            return LoadResult.empty();
        LoadResult result = new LoadResult(title);
        if (bitrate != null) {
            try {
                // Example: "128000 " trims to 128000 and gives 128; part kbps are dropped.
                result.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // A bitrate that is not a number is left out; the title still counts.
            }
        }
        // The item takes the result's name, so it carries the title as read, or whatever getName
        // gives when there was none.
        AudioItem item = new AudioItem(result.getName(), "", uri, source);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // found() keeps the item and passes the result through, so keeping and returning stay one
        // step.
        return found(item, result);
    }

    /** Lets go of the retriever once its tags are read. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to do with a retriever that fails to let go.
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // Runs on the main thread. found is null when nothing was read or found() was never
        // called.
        listener.onTrackInfoReady(found, result);
    }
}
