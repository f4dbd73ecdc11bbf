/*
 * Listens to the download for one audio item: stream info goes to the Podcast38358 instance's
 * showTrackInfo, and on error status -3 or -1 the html is kept in lastBadHtml.
 */
package com.callara;

final class Podcast38358$15 implements Downloader.DownloadListener {

	final Podcast38358 podcast;
	final AudioItem item;


	Podcast38358$15(Podcast38358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onError(final String html, int status) {
		// Any other error status is ignored.
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = html;
		}
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}
}
