package com.callara;

/** Receives the results of downloading an audio item's stream info. */
final class Podcast_1586791175_bfd01eca3e$15 implements HttpDownloader.DownloadListener {

	final Podcast_1586791175_bfd01eca3e outer;
	final AudioItem audioItem;
	
	/** Save audio item to update on stream info background task completion. */
	Podcast_1586791175_bfd01eca3e$15(final Podcast_1586791175_bfd01eca3e this$0
			, final AudioItem item)
	{
		outer = this$0;
		audioItem = item;
	}
	
	/** Passes the downloaded stream info for the audio item to the activity. */
	@Override
	public final void onDownloaded(final StreamInfo info)
	{
		// The synthetic accessor lets this listener reach a private member of the activity; it
		// passes along the item that was captured when the request started.
		Podcast_1586791175_bfd01eca3e.access$2700(outer, audioItem, info);
	}
	
	/** Save the last bad HTML received for error codes -3 and -1. */
	@Override
	public final void onError(final String bufferedHTML, final int errorNumber)
	{
		// Only error codes -3 and -1 keep the HTML; other errors leave the previously stored value
		// unchanged.
		if (errorNumber == -3 ||
				errorNumber == -1)
			outer.lastBadHtml = bufferedHTML;
	}
		
};
