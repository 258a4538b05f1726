/*
 * Runnable that fills the track-info fields of an Audio540250 from an AudioItem alone, then
 * removes dialog 3 and shows dialog 2.
 */
package com.miritix.luckydube;

final class Audio540232$ShowTrackInfoTask implements Runnable {

    final Audio540250 audio;
    final AudioItem item;

    Audio540232$ShowTrackInfoTask(Audio540250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLookup();
        this.audio.logAnalyticsEvent();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // carry over; only the item's title and description are known here.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
