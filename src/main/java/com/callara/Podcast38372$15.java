package com.callara;

/**
 * Listener for a stream info fetch of one item; a successful fetch goes on to the track info
 * lookup for that item.
 */
final class Podcast38372$15 implements StreamInfoFetcher.DownloadListener {
	final Podcast38372 podcast;
	final AudioItem item;

	Podcast38372$15(Podcast38372 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void onFetched(StreamInfo streamInfo) {
		podcast.fetchTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFetchError(String errorMessage, int type) {
		// For error types -3 and -1 only, the message is kept on the activity; other types are
		// ignored.
		if (type == -3
				|| type == -1) {
			podcast.lastBadHtml = errorMessage;
		}
	}
}
