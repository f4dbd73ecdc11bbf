/*
 * Callback for a track-info download. On success it forwards the stream info and the bound item to
 * showTrackInfo. For error codes -3 and -1 it records the url.
 */
package com.callara;

final class Podcast_1586779618_606b6c5dc9$15 implements Downloader.Callback {
	final Podcast_1586779618_606b6c5dc9 activity;
	final AudioItem item;

	Podcast_1586779618_606b6c5dc9$15(Podcast_1586779618_606b6c5dc9 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// only these error codes remember the failing url
		if (errorCode == -3 || errorCode == -1)
			activity.lastBadHtml = url;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		// Passes the AudioItem captured at construction, so the result stays tied to the requested
		// track.
		activity.showTrackInfo(this.item, info);
	}
}
