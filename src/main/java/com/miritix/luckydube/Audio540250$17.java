package com.miritix.luckydube;

final class Audio540250$17 implements DialogCallback {

	final Audio540250 outer;
	final AudioItem val$item;

	Audio540250$17(Audio540250 mp, AudioItem audioitem)
	{
		super();
		outer = mp;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo)
	{
		// Closes dialog 3 before showing the info dialog 2. A null trackinfo blanks artist, album
		// and year so values from an earlier track are not shown.
		outer.removeDialog(3);
		Audio540250.access$5300(outer);
		outer.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared so an earlier stream title is not shown with this track.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio540250.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio540250.access$5500(outer);
		outer.showDialog(2);
	}
}
