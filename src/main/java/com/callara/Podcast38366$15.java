/*
 * Forwards downloaded stream info for one audio item to the outer Podcast38366; on error code -3
 * or -1 it keeps the message in lastBadHtml and ignores other codes.
 */
package com.callara;

final class Podcast38366$15 implements HttpDownloadAsyncTask.DownloadListener {	

	final AudioItem item;
	
	Podcast38366$15(Podcast38366 podcast38366, AudioItem audioItem) {				
		this.outer = podcast38366;
		item = audioItem;
	}
	
	@Override
	public final void onDownloadComplete(StreamInfo streaminfo) {		
		outer.onStreamInfoDownloaded(item, streaminfo);		
	}
	
	@Override
	public final void onDownloadError(String errorMessage, int i) {		
		if (i == -3 || i == -1) {			
            outer.lastBadHtml = errorMessage;
        }
	}
	
	final Podcast38366 outer;
}
