/*
 * Turns times and byte counts into display strings and progress-bar values. Durations always use
 * the US locale, and sizes use the platform's short file-size format.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(int ms) {
        // Truncates to whole seconds; for example, 59999 ms gives 59 s and "0:59".
        return formatDuration(ms / 1000);
    }

    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        // For example, 3723 s gives "1:02:03", while 125 s skips the hour branch and gives "2:05".
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format takes the two sizes, done and total, as strings.
     */
    public static String formatDownloadProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
            Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatDownloadedBytes(Context context, long progressBytes, String format) {
        // format takes one size, the bytes downloaded so far.
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes));
    }

    /**
     * Byte counts in KiB, so that files of any size fit a progress bar's int range.
     */
    public static int toProgressValue(long bytes) {
        // For example, 1536 bytes gives 1. An unknown length of -1 gives 0 because Java division
        // truncates toward zero.
        return (int) (bytes / 1024);
    }
}
