package uk.dralarix.sinach;

import java.util.Locale;

/**
 * Formats a playback time given in seconds.
 */
public class TimeFormatter {

    /** "m:ss", for example 75 gives "1:15"; a negative time gives "0:00". */
    public static String format(int seconds) {
        seconds = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
