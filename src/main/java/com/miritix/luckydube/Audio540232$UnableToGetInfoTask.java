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
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
