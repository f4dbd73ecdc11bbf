/*
 * Listener for one audio item's download: stream info is passed to the activity to show alongside
 * that item, and error text is kept for some error codes.
 */
package com.callara;

final class Podcast_1598721708_901894e561$15 implements Downloader.DownloadListener
{
	final Podcast_1598721708_901894e561 outer;
	final AudioItem item;

    Podcast_1598721708_901894e561$15(Podcast_1598721708_901894e561 activity, AudioItem item)
    {
    	outer = activity;
    	this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo si)
    {
    	outer.showTrackInfo(item, si);
    }

    @Override
    public final void onError(String s, int code)
    {
    	// Only codes -3 and -1 store the text in lastBadHtml; any other code is dropped and
    	// nothing is recorded.
    	if ((code == -3) || (code == -1)) {
    		outer.lastBadHtml = s;
    	}
    }
}
