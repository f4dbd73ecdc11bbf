package com.callara;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Podcast38431 owner;
	final AudioItem item;

	/**
	 * @param podcast The instantiating {@link Podcast38431}.
	 * @param audioItem The {@link AudioItem} whose info is being downloaded.
	 */
	TrackInfoDownloadListener(Podcast38431 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	/**
	 * Passes the downloaded {@link StreamInfo} on to {@link Podcast38431#showTrackInfo(AudioItem,StreamInfo)}.
	 * @param streamInfo The downloaded {@link StreamInfo}.
	 */
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// Runs on whatever thread Downloader delivers on; showTrackInfo decides what to do with
		// it.
		owner.showTrackInfo(item, streamInfo);
	}

	/**
	 * Keeps the HTML content when the result code is -3 or -1.
	 * @param html The HTML content.
	 * @param result The result code.
	 */
	@Override
	public final void onResult(String html, int result) {
		// Only codes -3 and -1 store the HTML; every other code leaves lastBadHtml unchanged, so
		// it can hold HTML from an earlier download.
		switch (result) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}
}
