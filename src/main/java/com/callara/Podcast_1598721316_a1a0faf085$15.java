/*
 * Download callback for one AudioItem of Podcast_1598721316_a1a0faf085: a success hands the item
 * and its StreamInfo to handleStreamInfo, and an error only records its HTML.
 */
package com.callara;

final class Podcast_1598721316_a1a0faf085$15 implements Downloader.DownloadListener {
    final Podcast_1598721316_a1a0faf085 activity;
    final AudioItem item;

    Podcast_1598721316_a1a0faf085$15(final Podcast_1598721316_a1a0faf085 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamInfo streamInfo) {
        this.activity.handleStreamInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String errorHtml, final int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = errorHtml;
        }
    }
}
