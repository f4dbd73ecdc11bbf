package com.callara;

/**
 * Listener receiving the download result for the track info of an audio item.
 */
final class Podcast38347$15 implements Downloader.DownloadListener {

    /**
     * The parent activity.
     */
    final Podcast38347 owner;
    /**
     * The item whose track info is requested.
     */
    final AudioItem item;

    /**
     * Captures the activity and item so the download callbacks can update that activity for this
     * item.
     */
    Podcast38347$15(Podcast38347 aCallaRa, AudioItem anItem) {

        owner = aCallaRa;

        item = anItem;
    }

    /*
     * (non-Javadoc)
     * @see com.callara.Downloader$DownloadListener#onResult(com.callara.DownloadResult)
     */
    @Override
    public final void onResult(DownloadResult result) {
        // Pass the result to the activity.
        owner.handleDownloadResult(item, result);
    }

    /**
     * Records the error message in the activity for error codes -3 and -1.
     *
     * @param err    the error message string
     * @param errNum the error type code.
     */
    @Override
    public final void onError(String err, int errNum) {

        // Only codes -3 and -1 keep the message; all other error codes are ignored here.
        if (errNum == -3
                || errNum == -1) {

            owner.lastBadHtml = err;
        }
    }
}
