package com.mivorio.dev137436.app218339;

import java.util.Locale;

/**
 * Formats a playback position given in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(final int millis) {
        // Negative input counts as zero. Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms
        // gives "1:05".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
