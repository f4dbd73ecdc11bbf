/*
 * Listens for one item's download for the owner: a result goes to showTrackInfo with that item,
 * and some error content is kept on the owner.
 */
package com.callara;

final class Podcast38396$15
    implements Downloader.DownloadListener
{

    final Podcast38396 owner;
    final AudioItem item;

    Podcast38396$15(Podcast38396 podcast38396, AudioItem audioitem)
    {
        owner = podcast38396;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        Podcast38396.showTrackInfo(owner, item, downloadresult);
    }

    @Override
    public final void onDownloadError(String content, int code)
    {
        // Only codes -3 and -1 store the content in lastBadHtml; other codes are dropped.
        if(code == -3 || code == -1)
            owner.lastBadHtml = content;
    }
}
