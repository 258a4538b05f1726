/*
 * Runnable that takes dialog 3 off the Audio540250 screen and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.miritix.luckydube;

import android.widget.Toast;

final class Audio540250$UnableToGetInfoTask implements Runnable {

	final Audio540250 outer;

	Audio540250$UnableToGetInfoTask(Audio540250 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
