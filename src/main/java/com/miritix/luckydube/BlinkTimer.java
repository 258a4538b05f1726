package com.miritix.luckydube;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread twice a second between start and stop.
 */
final class BlinkTimer {

    static final long INTERVAL_MILLIS = 500L;

    /**
     * Ticks run on the main thread, so tick, start and stop share the main thread and running
     * needs no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so a tick that calls stop ends the chain after at most one
            // more post.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // A second start while running keeps the one schedule.
        if (!running) {
            running = true;
            // The first tick comes half a second after start, not at once.
            handler.postDelayed(repeater, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
