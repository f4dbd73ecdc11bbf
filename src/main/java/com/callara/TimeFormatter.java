package com.callara;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes, and the scale of the download progress bars.
 */
public class TimeFormatter
{
    /** A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(int milliseconds)
    {
        // Partial seconds are dropped, so 59999 ms shows "0:59".
        return formatSeconds(milliseconds / 1000);
    }

    /** A length in seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatSeconds(int seconds)
    {
        // 3725 s gives 1 h, 2 min, 5 s, shown as "1:02:05". Minutes wrap at 60 only because hours
        // take the rest.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int rest = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%d:%02d", minutes, rest);
    }

    /** A byte count in the units of the download progress bars (kilobytes), to fit an int. */
    public static int toProgressValue(long bytes)
    {
        // Kilobytes fit an int up to about 2 TB. The remainder is dropped, so 1023 bytes gives 0.
        return (int) (bytes / 1024);
    }

    /** format (such as "Downloading %1$s of %2$s") filled with both sizes, such as "1.2 MB". */
    public static String formatProgress(Context context, long bytes, long totalBytes, String format)
    {
        // The sizes use the context's locale and units, while the format string is filled with the
        // default locale.
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** format (such as "Downloading %1$s") filled with the size, such as "1.2 MB". */
    public static String formatBytes(Context context, long bytes, String format)
    {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
