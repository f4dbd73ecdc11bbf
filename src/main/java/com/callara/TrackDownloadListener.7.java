/*
 * Passes stream info for one AudioItem to the outer Podcast_Player, and keeps error messages only
 * for statuses -3 and -1.
 */
package com.callara;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final AudioItem item;
	final Podcast_Player outer;
	
	TrackDownloadListener(Podcast_Player aOuter, AudioItem anItem)
	{
		outer = aOuter;
		item = anItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Podcast_Player.access$2700(outer, item, streamInfo);
	}

	@Override
	public final void onError(String errorMessage, int status)
	{
		// Any other status is ignored, so lastErrorMessage keeps its previous value.
		if (status == -3 || status == -1)
			outer.lastErrorMessage = errorMessage;
	}
}
