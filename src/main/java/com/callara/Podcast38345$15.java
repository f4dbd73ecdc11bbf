/*
 * Passes each download result for one AudioItem to Podcast38345.access$2700; on error, keeps the
 * message in lastBadHtml only for status codes -3 and -1.
 */
package com.callara;

final class Podcast38345$15 implements Downloader.DownloadListener {
	final Podcast38345 outer;
	final AudioItem item;

	Podcast38345$15(Podcast38345 podcast54, AudioItem audioitem) {
		this.outer = podcast54;
		this.item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Podcast38345.access$2700(outer, item, result);
	}

	@Override
	public final void onError(String s, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = s;
		}
	}
}
