/*
 * Download callback for one audio item: success passes the stream info to show_track_info, and
 * some errors store the message on the owning screen.
 */
package com.callara;

final
class Podcast_1586791104_d3dcdca861$15
implements Downloader.DownloadListener
{
	final AudioItem item;
	final Podcast_1586791104_d3dcdca861 this$0;

	Podcast_1586791104_d3dcdca861$15 (Podcast_1586791104_d3dcdca861 podcast_1586791104_d3dcdca861, AudioItem audioitem)
	{
		this$0 = podcast_1586791104_d3dcdca861;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete (StreamInfo streaminfo)
	{
		Podcast_1586791104_d3dcdca861.show_track_info(this$0, item, streaminfo);
	} // onDownloadComplete

	@Override
	public final void onDownloadError (String s, int i)
	{
		// Any other error code leaves lastBadHtml unchanged.
		if (i == -1 || i == -3)
		{
			this$0.lastBadHtml = s;
		}
	} // onDownloadError
}
