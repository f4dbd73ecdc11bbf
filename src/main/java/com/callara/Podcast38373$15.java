/*
 * Download callback for one captured track: a finished download goes to parseTrackInfo. On error
 * code -3 or -1 the message is kept in trackInfoErrorMessage; any other code is ignored.
 */
package com.callara;

final class Podcast38373$15 implements Downloader.DownloadListener {
    final AudioItem val$finalTrackThatNeedsInfo;
    final Podcast38373 podcast38373;

    Podcast38373$15(Podcast38373 podcast38373, AudioItem audioItem) {
        this.podcast38373 = podcast38373;
        val$finalTrackThatNeedsInfo = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult mResult) {
        this.podcast38373.parseTrackInfo(val$finalTrackThatNeedsInfo, mResult);
    }

    @Override
    public final void onDownloadError(String mErrorMsg, int mErrorCode) {
        if (mErrorCode == -3 || mErrorCode == -1) {
            this.podcast38373.trackInfoErrorMessage = mErrorMsg;
        }
    }
}
