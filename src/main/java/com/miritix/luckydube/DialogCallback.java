package com.miritix.luckydube;

/**
 * Receives the TrackInfo that a dialog ends with.
 */
interface DialogCallback {
    void onResult(TrackInfo info);
}
