/*
 * Connects a stream-info fetch for one item to its owner and passes a fetched StreamInfo to
 * handleStreamInfo.
 */
package com.callara;

final class TrackDownloadListener
    implements StreamInfoFetcher.DownloadListener
{

    final Podcast_1598721671_067c6ce8b0 owner;
    final AudioItem item;

    TrackDownloadListener(Podcast_1598721671_067c6ce8b0 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        owner.handleStreamInfo(item, info);
    }

    @Override
    public final void onError(String html, int ioError)
    {
        // Only error codes -1 and -3 keep the returned HTML on the owner; other errors are
        // ignored.
        if(ioError == -1 || ioError == -3)
            owner.lastBadHtml = html;
    }
}
