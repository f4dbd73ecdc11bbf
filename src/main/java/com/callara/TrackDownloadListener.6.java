/*
 * Download callbacks for one AudioItem: a success passes the item and its stream info to the
 * activity through access$2700, while an error is at most recorded.
 */
package com.callara;

final class TrackDownloadListener implements Downloader.DownloadListener {

    final AudioItem item;
    final Podcast_1586779968_f9bd898923 activity;

    TrackDownloadListener(final Podcast_1586779968_f9bd898923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        Podcast_1586779968_f9bd898923.access$2700(activity, item, streamInfo);
    }

    @Override
    public final void onError(final String error, final int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; any other code leaves the
        // earlier value in place.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = error;
        }
    }
}
