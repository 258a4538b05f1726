/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.miritix.luckydube;

import android.widget.Toast;

final class Audio540232$UnableToGetInfoTask implements Runnable {

    final Audio540250 audio;

    Audio540232$UnableToGetInfoTask(Audio540250 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The Audio540250 itself serves as the toast's Context.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
