/*
 * Listener for one audio item's stream-info download: a finished result goes to the activity's
 * showTrackInfo, and some errors keep the returned HTML there.
 */
package com.callara;

/**
 * Receives the result of downloading the info for an audio item.
 */
final class Podcast_1586779681_ab4d3232dc$15 implements Downloader.DownloadListener {

	final Podcast_1586779681_ab4d3232dc outer;
	final AudioItem item;
	Podcast_1586779681_ab4d3232dc$15(Podcast_1586779681_ab4d3232dc activity,
			AudioItem audioItem) {
		outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onDownloadFinished(StreamInfo result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String html, int err) {						
		// Only error codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if((err == -3) || (err == -1)) {
			outer.lastBadHtml = html;
		}
	}
}
