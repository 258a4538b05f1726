/*
 * Load callback for one track: a result is passed with the item to the outer screen's
 * showTrackInfo.
 */
package com.miritix.luckydube;

final class Audio540250$TrackLoadListener implements ItemLoader.LoadListener {

	final Audio540250 outer;
	final AudioItem item;

	Audio540250$TrackLoadListener(Audio540250 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only codes -3 and -1 record the message; any other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = message;
		}
	}
}
