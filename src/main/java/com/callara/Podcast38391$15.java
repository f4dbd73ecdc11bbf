/*
 * Passes stream info fetched for one audio item to the owner's showTrackInfo; an error only keeps
 * the response HTML, and only for some codes.
 */
package com.callara;

/**
 * Listener for getting a track info async.
 */
final class Podcast38391$15 implements Downloader.DownloadListener {
	final AudioItem item;
	final Podcast38391 owner;

	Podcast38391$15(
            Podcast38391 owner,
            AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(com.callara.StreamInfo info) {
		owner.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 save the HTML in lastBadHtml; other codes are ignored.
		if (responseCode==-3
				|| responseCode==-1) {
			owner.lastBadHtml = html;
		}
	}
}
