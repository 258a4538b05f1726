package com.miritix.luckydube;

final class Audio540250$16 implements ItemLoader.LoadListener {

	final Audio540250 outer;
	final AudioItem val$item;

	Audio540250$16(Audio540250 mp, AudioItem audioitem)
	{
		super();
		outer = mp;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audio540250.access$3300(outer, val$item, result);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only these two codes keep the message; other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = message;
		}
	}
}
