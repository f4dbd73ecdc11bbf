/*
 * Download callback for one track's info: a completed download goes with its item to the
 * activity's showTrackInfo, while error codes -3 or -1 record the URL in lastBadHtml and other
 * codes are ignored.
 */
package com.callara;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Podcast_1598721384_07756df1d0 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast_1598721384_07756df1d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String url, int error) {
        if (error == -3 || error == -1) {
            activity.lastBadHtml = url;
        }
    }
}
