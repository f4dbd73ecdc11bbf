package com.callara;

final class Podcast38392$15 implements Downloader.DownloadListener {
	
	Podcast38392$15(Podcast38392 p1, AudioItem item) { 
		podcast = p1; 
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int statusCode) {
		// Only status codes -3 and -1 keep the message as the last bad HTML; other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			podcast.lastBadHtml = message;
		}
	}

	final Podcast38392 podcast;
	final AudioItem item;
}
