package com.callara;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a media file, as MediaMetadataRetriever reads them. A tag the file lacks is null.
 */
public class TrackInfo
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // Each key is a separate read from the same data source, so the retriever must stay open
        // until all five are read.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
