/*
 * Receives the outcome of a stream info download for one audio item: a result is handed to the
 * outer object together with that item, and on failure the returned HTML is kept on the outer
 * object only for result codes -3 and -1.
 */
package com.callara;

final class Podcast_1586779476_4a4b65a158$15 implements StreamInfoLoader.DownloadListener
{
	final Podcast_1586779476_4a4b65a158 this$0;
	final AudioItem val$ai;

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		Podcast_1586779476_4a4b65a158.access$2700(this$0, val$ai, streamInfo);
	}

	@Override
	public final void onFailure(String lastBadHtml, int resultCode)
	{
		if (resultCode == -3 || resultCode == -1)
		{
			this$0.lastBadHtml = lastBadHtml;
		}
	}

	Podcast_1586779476_4a4b65a158$15(Podcast_1586779476_4a4b65a158 outerClass, AudioItem ai)
	{
		super();
		this.this$0 = outerClass;
		this.val$ai = ai;
	}
}
