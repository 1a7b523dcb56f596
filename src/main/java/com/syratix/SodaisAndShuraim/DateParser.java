/*
 * Tries each pattern in FORMATS in order, with the US locale, on the trimmed text and returns the
 * first parse that succeeds.
 */
package com.syratix.SodaisAndShuraim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give: RFC 822 (RSS pubDate), with or without the day name
 * and seconds, and a plain date.
 */
public final class DateParser {
    /**
     * Order matters: Z reads numeric offsets such as +0000, and when it fails on a zone name such
     * as GMT, the zzz pattern on the next line is tried.
     */
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Null when no format fits.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        for (String format : FORMATS) {
            try {
                // Builds a new SimpleDateFormat for each attempt because instances are not
                // thread-safe. The US locale lets English day and month names parse on any device.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Try the next format
            }
        }
        return null;
    }
}
