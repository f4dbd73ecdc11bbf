/*
 * Download listener for one audio item: a successful download passes the item and its stream info
 * to the owner to display, while a failure only records its status message for two error codes.
 */
package com.callara;

final class Podcast_1586791143_ddc0d4b860$15 implements StreamInfoDownloader.DownloadListener {
	
	final Podcast_1586791143_ddc0d4b860 owner;

	final AudioItem item;
	
	Podcast_1586791143_ddc0d4b860$15(Podcast_1586791143_ddc0d4b860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}
	
	/**
	 * Failure shows nothing to the user, and any other error code leaves the owner's lastBadHtml
	 * as it was.
	 */
	@Override
	public final void onDownloadFailed(String statusMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message
		if (errorCode == -3 ||
		    errorCode == -1) {
		
			owner.lastBadHtml = statusMessage;
		}
	}
}
