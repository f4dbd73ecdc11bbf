package com.callara;

// Listener for the track info download of one audio item.
final class Podcast38361$15 implements Downloader.DownloadListener {
    // Shows the track info once the download has completed
    @Override
    public final void onDownloadComplete(StreamInfo info) {
       final StreamInfo result = info;
       outer.showTrackInfo(item, result);
    }
    @Override
    public final void onDownloadError(String message, int code) {
    	// Only error codes -3 and -1 keep the message; other errors are dropped silently.
    	if (code == -3 || code == -1) {
    		final Podcast38361 pod = outer;
    		final String m = message;
    		// Keeps the error text on the activity for later use.
    		pod.lastBadHtml = m;
    	}    	
    }
    // Item whose track info is downloaded
    final AudioItem item;
    final Podcast38361 outer;
    Podcast38361$15(Podcast38361 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
}
