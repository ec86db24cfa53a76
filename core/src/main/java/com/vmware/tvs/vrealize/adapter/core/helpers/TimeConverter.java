package com.vmware.tvs.vrealize.adapter.core.helpers;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for converting times and formatting elapsed times for logs.
 */
public class TimeConverter {

    public static long minutesToMillis(long minutes) {
        return TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Seconds between two times in milliseconds, with the fraction, e.g. 1.5.
     */
    public static double differenceInSeconds(long later, long earlier) {
        // Negative when later is before earlier; e.g. 2500 and 1000 give 1.5.
        return (later - earlier) / 1000.0;
    }

    /**
     * Elapsed time between two times in milliseconds as hours:minutes:seconds, e.g. 01:02:03.
     */
    public static String differenceInHMS(long later, long earlier) {
        // toSeconds truncates, so 1999 ms counts as 1 s; hours are not capped, e.g. 90,000 s gives
        // 25:00:00.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(later - earlier);
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
