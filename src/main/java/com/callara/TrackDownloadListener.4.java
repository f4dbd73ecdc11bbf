package com.callara;

/**
 * Receives the result of downloading the stream info of an item.
 */
final class TrackDownloadListener implements DownloadListener {
	final Podcast38433 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast38433 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloaded(StreamInfo result) {
		podcast.showTrackInfo(item, result);
	}
	@Override
	public final void onDownloadError(String trackInfo, int status) {
		// Only these two statuses keep the returned text in lastBadHtml. All other statuses are
		// ignored.
		if (status == -3 || status == -1) {
			podcast.lastBadHtml = trackInfo;
		}
	}
}
