/*
 * Receives download callbacks for one audio item on behalf of a Podcast38394 owner. Stream info is
 * passed to owner.playTrack with the item, and for two error codes the returned text is kept in
 * owner.lastBadHtml.
 */
package com.callara;

final class PlayTrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast38394 owner;
	final AudioItem item;
	
	PlayTrackDownloadListener(Podcast38394 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(
		StreamInfo streamInfo)
	{
		this.owner.playTrack(item, streamInfo);
	}
	
	@Override
	public final void onError(
		String defaultText,
		int errorCode)
	{
		// Keep the returned text for these two error codes.
		if (errorCode == -3
			|| errorCode == -1)
		{
			owner.lastBadHtml = defaultText;
		}
	}
}
