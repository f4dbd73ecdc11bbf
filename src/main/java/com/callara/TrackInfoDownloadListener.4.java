/*
 * Download callback for one AudioItem: it passes ready stream info to
 * Podcast_1586779280_1b6214aa17.handleStreamInfo and stores the page text of some failed downloads
 * on the activity.
 */
package com.callara;

final class TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final Podcast_1586779280_1b6214aa17 activity;
    final AudioItem item;

    TrackInfoDownloadListener(final Podcast_1586779280_1b6214aa17 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoReady(StreamInfo streamInfo)
    {
        Podcast_1586779280_1b6214aa17.handleStreamInfo(activity, item, streamInfo);
    }

    @Override
    public final void onDownloadStatus(String html, int downloadStatus)
    {
        switch (downloadStatus)
        {
            // Only statuses -3 and -1 store the page in lastBadHtml; any other status leaves it
            // unchanged.
            case -3:
            case -1:
                // Keep the page content of the unsuccessful download
                activity.lastBadHtml = html;
                break;
        }
    }
}
