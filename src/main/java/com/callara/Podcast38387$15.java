/*
 * Download listener for one Podcast38387 and AudioItem: it passes stream info on to showTrackInfo
 * and keeps the error HTML when the position is -3 or -1.
 */
package com.callara;

final class Podcast38387$15 implements Downloader.DownloadListener {

	final Podcast38387 podcast;
	final AudioItem item;

	Podcast38387$15(Podcast38387 podcast, AudioItem item) {

		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {

		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int position) {

		// Errors at any other position are ignored.
		if (position == -3 || position == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
