/*
 * Stand-in for ArtPlayer's Utils (org.salient.artplayer): the time format its control panel shows.
 */
package org.salient.artplayer;

import java.util.Locale;

public class Utils {
    /** "mm:ss", or "h:mm:ss" from an hour on; "00:00" when ms is not between 0 and 24 hours. */
    public static String stringForTime(long ms) {
        if (ms <= 0 || ms >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%02d:%02d", seconds / 60 % 60, seconds % 60);
    }
}
