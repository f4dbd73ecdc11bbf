/*
 * Passes stream info fetched for one audio item on to its owner, and keeps the error text only for
 * two error codes.
 */
package com.callara;

final class Podcast38357$15 implements StreamInfoFetcher.DownloadListener {
    final Podcast38357 owner;
    final AudioItem item;

    Podcast38357$15(Podcast38357 podcast38357, AudioItem gm) {
        owner = podcast38357;
        item = gm;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo streaminfo)
    {
        owner.handleStreamInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text in lastBadHtml; any other code is dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
