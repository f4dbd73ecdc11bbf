/*
 * Forwards one audio item's stream-info download result to the podcast activity, passing
 * successful info to showTrackInfo.
 */
package com.callara;

final class Podcast38380DownloadListener implements StreamInfoDownloader.DownloadListener {
    final Podcast38380 podcast;
    final AudioItem item;

    Podcast38380DownloadListener(Podcast38380 podcast,
            AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo streamInfo) {
        Podcast38380.showTrackInfo(podcast, item, streamInfo);
    }

    @Override
    public final void onFailed(String completedBytes, int errorCode) {
        // Only codes -3 and -1 store the received text in lastBadHtml; other failures leave its
        // previous value.
        if (errorCode == -3
                || errorCode == -1) {
            podcast.lastBadHtml = completedBytes;
        }
    }

}
