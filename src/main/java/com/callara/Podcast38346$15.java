/*
 * Forwards a download result to the host's track info display, and on error code -3 or -1 records
 * the failing URL in host.lastBadHtml.
 */
package com.callara;

final class Podcast38346$15 implements Downloader.DownloadListener {

	Podcast38346$15(Podcast38346 p2, AudioItem item) {
		this.host=p2;
		this.item=item;
	}

	private final Podcast38346 host;
	private final AudioItem item;
	
	@Override
	public final void onResult(DownloadResult result) {
		host.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int error) {
		if (error == -3 || error == -1) {
			host.lastBadHtml = url;
        }
	}

}
