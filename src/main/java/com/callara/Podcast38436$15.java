/*
 * Download listener for one audio item: a result goes to the activity's track info display, and
 * some errors record the failing path.
 */
package com.callara;

final class Podcast38436$15 implements Downloader.DownloadListener
{
	final Podcast38436 podcast;
	final AudioItem item;

	Podcast38436$15(Podcast38436 activity, AudioItem audioitem)
	{
		super();
		podcast = activity;
		item = audioitem;
    }

	@Override
	public final void onDownloaded(DownloadResult downloadresult)
	{
		podcast.showTrackInfo(item, downloadresult);
		return;
    }

	@Override
	public final void onDownloadError(String path, int errorCode)
	{
		// Any other error code is ignored.
		if (errorCode != -3 && 
				errorCode != -1)
		{
			return;
        }
		podcast.lastBadHtml = path;
		return;
    }
}
