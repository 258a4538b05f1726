/*
 * Listener that passes a loaded stream result, with its AudioItem, to Audio540250.showTrackInfo.
 */
package com.miritix.luckydube;

final class Audio540232$TrackLoadListener implements ItemLoader.LoadListener {

    final Audio540250 audio;
    final AudioItem item;

    Audio540232$TrackLoadListener(Audio540250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult streamInfo) {
        this.audio.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String page, int errorCode) {
        // Only codes -3 and -1 keep the page in lastBadHtml; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = page;
        }

    }
}
