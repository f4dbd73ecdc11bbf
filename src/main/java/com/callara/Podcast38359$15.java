/*
 * Listens for a download of one AudioItem and passes the item and the resulting stream info to the
 * activity through access$2700.
 */
package com.callara;

final class Podcast38359$15 implements Downloader.DownloadListener {
    final Podcast38359 this$0;
    final AudioItem val$item;

    Podcast38359$15(Podcast38359 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onDownloadComplete(StreamInfo streamInfo) {
        Podcast38359.access$2700(this$0, val$item, streamInfo);
    }

    @Override
    public final void onDownloadError(String url, int httpStatus) {
        // Only status -3 or -1 records the URL in lastBadHtml; any other error is ignored.
        if (httpStatus == -3 || httpStatus == -1) this$0.lastBadHtml = url;
    }
}
