/*
 * Download callback bound to one audio item: a result is passed with the item to the outer
 * showTrackInfo, and the URL from error code -3 or -1 is stored in lastBadUrl.
 */
package com.callara;

final class Podcast38384$15 implements Downloader.DownloadListener {
    final Podcast38384 outer;
    final AudioItem item;

    Podcast38384$15(Podcast38384 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Other error codes are ignored, leaving lastBadUrl unchanged.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadUrl = url;
        }
    }
}
