/*
 * Download listener bound to one Podcast_1598721227_20baf49213 instance and one AudioItem: a
 * finished download is handed, together with the item, to a static method of that class, and some
 * error codes record the URL.
 */
package com.callara;

final class Podcast_1598721227_20baf49213$15 implements Downloader.DownloadListener {
	final /* synthetic */ Podcast_1598721227_20baf49213 this$0;
	final /* synthetic */ AudioItem val$item;

	Podcast_1598721227_20baf49213$15(Podcast_1598721227_20baf49213 asi, AudioItem audioitem) {
		super();
		this$0 = asi;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		// Show the downloaded track info
		Podcast_1598721227_20baf49213.access$2700(this$0, val$item, result);
	}

	@Override
	public final void onDownloadError(String url, int responseCode) {
		// Only codes -3 and -1 store the URL in lastBadHtml; any other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = url;
		}
	}
}
