/*
 * Turns a millisecond count into a clock-style duration string for display, with hours shown only
 * when there are any.
 */
package tv.danmaku.ijk.Ijkcontroller;

import java.util.Locale;

public class Util {
    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour; 61000 gives "1:01".
     */
    public static String formatTime(int timeMs) {
        // Negative input clamps to zero and division truncates, so 1999 gives "0:01" and 3661000
        // gives "1:01:01".
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
