/*
 * Download callback for track info: success hands the activity, the item and the stream info to
 * Podcast38376.access$2700, and an error stores the returned HTML on the activity only for codes
 * -3 and -1, ignoring the rest.
 */
package com.callara;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final AudioItem audioItem;
    final Podcast38376 activity;

    @Override
    public final void onDownloaded(StreamInfo streamInfo) {
        Podcast38376.access$2700(activity, audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int httpStatusCode) {
        if (httpStatusCode == -3 ||
            httpStatusCode == -1) {
            activity.lastBadHtml = html;
        }
    }

    TrackInfoDownloadListener(final Podcast38376 activity,
        final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
