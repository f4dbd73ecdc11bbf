/*
 * Runnable that shows the track-info dialog for one audio item using only its title and
 * description, with every other field set to empty.
 */
package com.callara;

final class Podcast_1598721432_367d0cc25e$17
  implements Runnable
{
	final Podcast_1598721432_367d0cc25e this$0;
	final AudioItem item;

	Podcast_1598721432_367d0cc25e$17(Podcast_1598721432_367d0cc25e activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast_1598721432_367d0cc25e.access$4700(this$0);
		// Unlike the TrackInfo listener, this calls access$4900 before the fields are filled and
		// access$4500, not after.
		Podcast_1598721432_367d0cc25e.access$4900(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1598721432_367d0cc25e.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
