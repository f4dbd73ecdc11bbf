/*
 * Download listener for one audio item that notes the URL on the outer object for certain status
 * codes and passes the finished result, with the item, to showTrackInfo.
 */
package com.callara;

final class Podcast38435$15 implements Downloader.DownloadListener {
    final Podcast38435 this$0;
    final AudioItem item;

    Podcast38435$15(Podcast38435 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadStatus(String url, int statusCode) {
        // Any other status code leaves lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = url;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this.this$0.showTrackInfo(this.item, result);
    }
}
