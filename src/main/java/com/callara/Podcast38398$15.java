/*
 * Passes a stream info download result to the podcast screen: success shows track info for the
 * captured item, and error -3 or -1 keeps the raw HTML in lastBadHtml.
 */
package com.callara;

final class Podcast38398$15 implements StreamInfoDownloader.DownloadListener {
	private final Podcast38398 podcast;
	private final AudioItem item;

	Podcast38398$15(Podcast38398 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo info) {
		podcast.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String htmlString, int error) {
		if (error == -3 || error == -1) {
			podcast.lastBadHtml = htmlString;
		}
	}
}
