/*
 * Passes a download listener's callbacks to its Podcast38397: a result goes to access$2700
 * together with the item, and a failure with code -3 or -1 keeps the returned HTML in lastBadHtml.
 */
package com.callara;

	final class Podcast38397$15 implements Downloader.DownloadListener {
		final AudioItem item;
		
		Podcast38397$15(Podcast38397 podcast, AudioItem item)  {
			this.outer = podcast; this.item = item;	
		}

		@Override
		public final void onDownloaded(StreamInfo result) {
			Podcast38397.access$2700(outer, item, result);
		}

		@Override
		public final void onFailed(String html, int responseCode) {
			if (responseCode == -3
					|| responseCode == -1) {
				outer.lastBadHtml = html;
			}
		}
		final Podcast38397 outer;
	}
