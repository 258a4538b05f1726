package com.miritix.luckydube;

final class Audio540250$18 implements Runnable {

	final Audio540250 outer;
	final AudioItem val$item;

	Audio540250$18(Audio540250 mp, AudioItem audioitem)
	{
		super();
		outer = mp;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fallback without track info: shows title and description only, with the other fields
		// blank.
		outer.removeDialog(3);
		Audio540250.access$5300(outer);
		Audio540250.access$5500(outer);
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio540250.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
