/*
 * Download listener tied to one Podcast38378 and one AudioItem: a finished download goes with that
 * item to showTrackInfo, while an error only records the response text.
 */
package com.callara;

final class Podcast38378$15 implements Downloader.DownloadListener
{

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Keep the response for the error codes -3 and -1.
        if(i == -3 || i == -1)
            podcast.lastBadHtml = s;
    }

    final Podcast38378 podcast;
    final AudioItem item;

    Podcast38378$15(Podcast38378 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
