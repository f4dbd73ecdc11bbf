package com.callara;

/**
 * Passes the downloaded track data back to the activity.
 */

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast38395 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast38395 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * A callback for the downloader
	 */

	@Override
	public final void onDownloaded(DownloadResult result) {
		// Hands every successful result to the activity without filtering.
		podcast.receiveTrackInfo(item, result);
	}

	/**
	 * A callback for the downloader if there's a problem
	 *
	 * For result codes -3 and -1 the response is kept by the activity.
	 *
	 * @param html if it exists
	 * @param result is the result code from the downloader
	 */

	@Override
	public final void onDownloadError(String html, int result) {
		// For any other error code the html is dropped, and lastBadHtml keeps its previous value.
		if (result == -3 ||
			result == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
