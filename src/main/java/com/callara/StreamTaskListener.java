/*
 * Forwards stream download results for one audio item to the owner. Stream info goes to
 * showTrackInfo, and error codes -3 and -1 keep the response HTML in lastBadHtml.
 */
package com.callara;

final class StreamTaskListener implements Downloader.DownloadListener {
	final Podcast38386 owner;
	final AudioItem audioItem;
	
	StreamTaskListener(final Podcast38386 o, final AudioItem ai) {
		this.owner = o;
		this.audioItem = ai;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo trackInfo) {
		owner.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(final String responseHtml, final int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = responseHtml;
		}
	}
}
