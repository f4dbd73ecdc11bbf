/*
 * Passes download callbacks for one item to the activity: stream info is shown as that item's
 * track info, and an error of type -3 or -1 stores its message in lastBadHtml.
 */
package com.callara;

final class DownloadResultListener implements Downloader.DownloadListener {
	final Podcast38372 podcast;
	final AudioItem item;

	DownloadResultListener(Podcast38372 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		podcast.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int type) {
		if (type == -3
				|| type == -1) {
			podcast.lastBadHtml = errorMessage;
		}
	}
}
