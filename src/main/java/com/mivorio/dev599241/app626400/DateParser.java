/*
 * Turns date text into a Date by trying a fixed list of SimpleDateFormat patterns in order and
 * returning the first that parses, or null when none does.
 */
package com.mivorio.dev599241.app626400;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT"), ISO 8601 and a
 * plain year. Returns null for text in none of these forms.
 */
public final class DateParser {
    /**
     * Order matters: parse accepts a match of the text's start, so longer forms come first; "yyyy"
     * placed earlier would read "2003-06-10" as 2003 and drop the month and day.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format per pattern and call, since SimpleDateFormat keeps parse state and is
            // not thread-safe; Locale.US lets English day and month names parse on any device
            // locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            }
            catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
