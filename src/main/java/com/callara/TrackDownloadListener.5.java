/*
 * Passes download events for one item to the activity: stream info is forwarded together with the
 * item, and the HTML from a status callback is kept only for codes -3 and -1.
 */
package com.callara;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast_1586779862_9e0b23ab34 activity;
	final AudioItem item;

	TrackDownloadListener(Podcast_1586779862_9e0b23ab34 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override public final void onStreamInfo(StreamInfo streamInfo) {
		Podcast_1586779862_9e0b23ab34.access$2700(activity, item, streamInfo);
	}

	@Override public final void onStatus(String html, int httpStatusCode) {
		// Other codes leave lastBadHtml unchanged.
		if ((httpStatusCode == -3) ||
			(httpStatusCode == -1)) {
			activity.lastBadHtml = html;
		}
	}
}
