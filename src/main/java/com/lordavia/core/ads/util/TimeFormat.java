/*
 * Formats millisecond lengths either as zero-padded minutes and seconds or as whole seconds with a
 * unit. Values are clamped at zero and truncated, never rounded.
 */
package com.lordavia.core.ads.util;

import java.util.Locale;

/**
 * Text for play times shown in lists and players.
 */
public class TimeFormat {

    /**
     * Milliseconds as "mm:ss"; negative values read as 0.
     */
    public static String format(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        // Minutes are not wrapped into hours: 3725000 ms gives 3725 s, shown as "62:05", while
        // 125000 ms gives "02:05".
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Milliseconds as whole seconds followed by the given unit, e.g. 5000 and "s" give "5s".
     */
    public static String formatDuration(long millis, String secondUnit) {
        // 2999 ms gives "2s" because the division truncates.
        return Math.max(0, millis) / 1000 + secondUnit;
    }

    /**
     * The length that the video list keeps as an item's size, in milliseconds, as "mm:ss" like
     * the player shows it.
     */
    public static String formatSize(long millis) {
        return format(millis);
    }
}
