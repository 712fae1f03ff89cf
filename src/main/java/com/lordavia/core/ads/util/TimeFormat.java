package com.lordavia.core.ads.util;

import java.util.Locale;

/**
 * Text for play times and file sizes shown in lists and players.
 */
public class TimeFormat {

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on; negative values read as 0.
     */
    public static String format(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Milliseconds as whole seconds followed by the given unit, e.g. 5000 and "s" give "5s".
     */
    public static String formatDuration(long millis, String secondUnit) {
        return Math.max(0, millis) / 1000 + secondUnit;
    }

    /**
     * A byte count in B, KB, MB or GB with one decimal above bytes, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
