/*
 * Download listener for a single AudioItem. A finished download is passed with that item to
 * Podcast38432.access$2700, while an error only records its message in the owning Podcast38432's
 * downloadError field.
 */
package com.callara;

final class Podcast38432$15
implements Downloader.Listener
{
    final Podcast38432 this$0;
    final AudioItem val$item;

    Podcast38432$15(Podcast38432 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Podcast38432.access$2700(this.this$0, this.val$item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only error codes -1 and -3 are recorded
        switch (code) {
            default: {
                return;
            }
            case -1: {
                break;
            }
            case -3: {
                break;
            }
        }
        // For example, code -2 returns at the default case and leaves downloadError unchanged.
        this.this$0.downloadError = message;
    }
}
