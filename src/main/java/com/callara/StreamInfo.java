package com.callara;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a Shoutcast live stream, as its status page (7.html) reports it: the body holds
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfo
{
    /**
     * DOTALL lets the body span lines, and the reluctant group stops at the first closing tag.
     * Case is ignored, so <BODY> matches too.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * This is one shared instance, so the identity comparison in callers holds.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The info shown when no status could be had; callers compare against it by identity.
     */
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    /**
     * Parses a status page; returns null when the page is not one.
     */
    public static StreamInfo parse(String page)
    {
        // A null page throws rather than returning null.
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        // A body with fewer than seven fields, such as an error message, is not a status page.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Spaces around the commas are trimmed. Any number field that does not parse makes the
            // whole page count as not a status page.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The song now playing, or "" when the server names none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
