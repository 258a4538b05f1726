package com.miritix.luckydube;

import android.os.AsyncTask;

abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {

    interface TrackInfoListener {
        void onTrackInfoReady(AudioItem item, LoadResult result);
    }
}
