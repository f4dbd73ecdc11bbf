/*
 * Receives the download outcome for one track: a result goes to the outer screen's showTrackInfo,
 * and on error codes -3 or -1 only the returned HTML is kept in lastBadHtml; other errors are
 * ignored.
 */
package com.callara;

final class Podcast38369$15 implements Downloader.DownloadListener {
    final Podcast38369 outer;

    final AudioItem track;

    Podcast38369$15(Podcast38369 podcast, AudioItem audioitem)
    {
        outer = podcast;
        track = audioitem;
    }

    @Override
    public final void onDownloadResult(StreamInfo streaminfo)
    {
        outer.showTrackInfo(track, streaminfo);
    }

    @Override
    public final void onDownloadError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
