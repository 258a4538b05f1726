/*
 * Callback that takes an optional TrackInfo result for an AudioItem, copies it into the
 * Audio540250 track-info fields and shows dialog 2.
 */
package com.miritix.luckydube;

final class Audio540232$TrackInfoDialogCallback implements DialogCallback {

    final Audio540250 audio;
    final AudioItem item;

    Audio540232$TrackInfoDialogCallback(Audio540250 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoLookup();
        this.audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog: artist, album and year fall back to empty strings,
        // while title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, the analytics event is logged after the fields are set, just
        // before the dialog opens.
        this.audio.logAnalyticsEvent();
        this.audio.showDialog(2);
    }
}
