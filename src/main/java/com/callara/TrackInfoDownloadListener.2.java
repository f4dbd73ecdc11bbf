/*
 * Download listener for one AudioItem: a completed download passes its StreamInfo and the item to
 * Podcast38385.showTrackInfo, while status reports only update a field on the podcast and show
 * nothing.
 */
package com.callara;

final class TrackInfoDownloadListener implements DownloadAsyncTask.DownloadListener {

    final Podcast38385 podcast;

    final AudioItem item;

    @SuppressWarnings("hiding")
    TrackInfoDownloadListener (Podcast38385 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamInfo info) {
        Podcast38385.showTrackInfo(this.podcast, this.item, info);
    }

    @Override
    final public void onDownloadStatus(String url, int httpStatus) {
        // Remember the URL for the status codes -3 and -1
        if (httpStatus == -3 ||
                httpStatus == -1) {
            podcast.lastBadHtml = url;
        }
    }

}
