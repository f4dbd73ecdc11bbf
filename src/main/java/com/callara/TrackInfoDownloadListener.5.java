/*
 * Download callback: a successful download hands the StreamInfo and item to startTrackInfo. On
 * failure, only codes -3 and -1 save the message in lastBadHtml, and other codes are ignored.
 */
package com.callara;

final class TrackInfoDownloadListener implements DownloadListener
{
    TrackInfoDownloadListener(Podcast_1586779757_41befd273b outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(StreamInfo raw)
    {
        this.outer.startTrackInfo(this.item, raw);
    }
	
	@Override
	public final void onDownloadFailed(String s, int i)
    {
        if(-3 == i || -1 == i)
            this.outer.lastBadHtml = s;
    }

    final Podcast_1586779757_41befd273b outer;
	final AudioItem item;
}
