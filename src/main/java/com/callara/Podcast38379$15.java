/*
 * Download listener tied to one Podcast38379 and audio item: stream info goes to the owner for
 * display, and failures with code -3 or -1 store the URL in lastBadHtml.
 */
package com.callara;

final class Podcast38379$15 implements TrackInfoDownloader.DownloadListener {
    final Podcast38379 owner;
    final AudioItem item;

    Podcast38379$15(Podcast38379 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
		owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onFailure(String url, int i) {
    	// remember the page that gave no usable track info
    	if ((i == -3) || (i == -1))
    		owner.lastBadHtml = url;
    }
}
