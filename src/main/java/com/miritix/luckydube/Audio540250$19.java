package com.miritix.luckydube;

import android.widget.Toast;

final class Audio540250$19 implements Runnable {

	final Audio540250 outer;

	Audio540250$19(Audio540250 mp)
	{
		super();
		outer = mp;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
