/*
 * A Runnable that switches the outer screen to dialog 2 for one track, after removing dialog 3 and
 * clearing the lookup.
 */
package com.miritix.luckydube;

final class Audio540250$ShowTrackInfoTask implements Runnable {

	final Audio540250 outer;
	final AudioItem item;

	Audio540250$ShowTrackInfoTask(Audio540250 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfoLookup();
		outer.logAnalyticsEvent();
		// Only title and description come from the item; the other fields are blanked and
		// scrolling restarts at the top.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
