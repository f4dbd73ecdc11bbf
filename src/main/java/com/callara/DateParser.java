package com.callara;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds (RFC 822, as in pubDate) and of track tags (a date or a year).
 */
public class DateParser
{
    /**
     * Order matters. parse(String) accepts trailing text and the first match wins, so longer forms
     * come first: "yyyy" last would otherwise take only the year of a full date.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd",
        "yyyy"
    };

    /** The date, or null when text is null or in none of the known forms. */
    public static Date parse(String text)
    {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made per attempt because SimpleDateFormat is not thread-safe.
            // Locale.US lets English day and month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects a value such as month 13 instead of rolling it over.
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
