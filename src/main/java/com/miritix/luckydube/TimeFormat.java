package com.miritix.luckydube;

import java.util.Locale;

/**
 * Formats play times as m:ss, or h:mm:ss from one hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // A negative time means unknown and shows as the start.
        int totalSeconds = Math.max(millis, 0) / 1000;
        // Example: 3,725,000 ms is 3725 s and shows 1:02:05; 65,999 ms shows 1:05, as part seconds
        // are dropped.
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
