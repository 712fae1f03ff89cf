package com.lordavia.core.ads.util;

import java.util.Locale;

/**
 * Text for play times and file sizes shown in lists and players.
 */
public class TimeFormat {

    /**
     * Milliseconds as "mm:ss"; negative values read as 0.
     */
    public static String format(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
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
