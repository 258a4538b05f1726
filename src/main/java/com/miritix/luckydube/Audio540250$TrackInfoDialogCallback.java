package com.miritix.luckydube;

/**
 * Fills the info fields for one track from the lookup's answer, then swaps the waiting dialog 3
 * for the info dialog 2.
 */
final class Audio540250$TrackInfoDialogCallback implements DialogCallback {

	final Audio540250 outer;
	final AudioItem item;

	Audio540250$TrackInfoDialogCallback(Audio540250 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		// Closes dialog 3 before showing the info dialog 2. A null trackInfo blanks artist, album
		// and year so values from an earlier track are not shown.
		outer.removeDialog(3);
		outer.clearTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared so an earlier stream title is not shown with this track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The dialog opens at the top rather than at the previous track's scroll position.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.logAnalyticsEvent();
		outer.showDialog(2);
	}
}
