package com.callara;

/*
 * Download listener for the stream info of a track.
 */
final class Podcast38344$15 implements Downloader.DownloadListener {
    /**
     * Holds the activity and the item the stream info is for, so the callback can pass both back
     * without looking them up again.
     */
    Podcast38344$15(Podcast38344 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    } // Podcast38344$15


    /*
     * Keeps the downloaded text when the download reports error code -3 or -1.
     */
    @Override
    public final void onDownloadError(String html, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            // Only these two codes keep the text; any other error code leaves the previously
            // stored text in place.
            podcast.lastBadHtml = html;
        } // if something has gone wrong

    } // onDownloadError


    /*
     * Passes the downloaded stream info on to the activity.
     */
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at construction is passed along, so the info is always shown for the
        // track that started this download.
        Podcast38344.showTrackInfo(podcast, item, streamInfo);
    } // onStreamInfo


    private final Podcast38344 podcast;
    private final AudioItem item;

} // Podcast38344$15
