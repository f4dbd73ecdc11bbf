/*
 * Download callback for one audio item: stream info is passed with the item to the activity's
 * access$2700, and the page text of some errors is kept on the activity.
 */
package com.callara;

final class Podcast_1598721432_367d0cc25e$15
  implements Downloader.DownloadListener
{
	final Podcast_1598721432_367d0cc25e this$0;
	final AudioItem item;

	Podcast_1598721432_367d0cc25e$15(Podcast_1598721432_367d0cc25e activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Podcast_1598721432_367d0cc25e.access$2700(this$0, item, streamInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// The page text is stored only for error codes -3 and -1; any other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			this$0.lastBadHtml = html;
		}
	}
}
