/*
 * Static helpers that turn milliseconds, seconds and byte counts into display strings.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // For 3725 s: hours 1, minutes 62 % 60 = 2, secs 5, giving "1:02:05"; 125 s gives "2:05",
        // minutes unpadded when there are no hours.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits and separators whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The format takes the bytes so far and the total, both as short sizes ("1.2 MB").
     */
    public static String formatProgress(Context context, long progress, long total, String format) {
        // Unlike the time formats, this uses the default locale, and the size strings follow the
        // context's locale.
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    public static int toKilobytes(long bytes) {
        // Truncates, so 2047 bytes gives 1; the cast to int overflows only beyond about 2 TB.
        return (int) (bytes / 1024);
    }
}
