/*
 * Download callback bound to one Podcast38389 and one AudioItem: a finished download is handed
 * with that item to showTrackInfo, and errors with code -3 or -1 store their message in
 * lastBadHtml.
 */
package com.callara;

final class Podcast38389$15 implements Downloader.DownloadListener {
    final Podcast38389 this$0;
    final AudioItem val$item;

    Podcast38389$15(Podcast38389 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        this$0.showTrackInfo(val$item, result);
    }

    /**
     * Any other error code is ignored and leaves lastBadHtml unchanged.
     */
    @Override
    public final void onDownloadError(String errorMessage, int errorCode) {
        // Remember the response for these error codes.
        if ((errorCode == -3) || (errorCode == -1)) {
            this$0.lastBadHtml = errorMessage;
        }
    }
}
