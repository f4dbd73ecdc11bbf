/*
 * Relays download callbacks for one track to its Podcast38371: stream info is shown for that
 * track, and the page text from error codes -3 or -1 is kept in lastBadHtml.
 */
package com.callara;

final class Podcast38371$15 implements Downloader.DownloadListener {
	final Podcast38371 podcast;
	final AudioItem track;
	
	Podcast38371$15(Podcast38371 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		
		podcast.showTrackInfo(track, streamInfo);

	}

	@Override
	public final void onError(String sHtml, int errorCode) {
		
		// Remember the page returned with these error codes:
		if (errorCode == -3 ||
			errorCode == -1) {
			podcast.lastBadHtml = sHtml;
		}

	}

}
