/*
 * Fallback task for one audio item: removes dialog 3 and shows dialog 2 with only the item's title
 * and description, leaving artist, album, year and shoutcast empty.
 */
package com.callara;

final class Podcast_1586791104_d3dcdca861$17
	implements Runnable
{
	final AudioItem item;
	final Podcast_1586791104_d3dcdca861 this$0;

	Podcast_1586791104_d3dcdca861$17 (Podcast_1586791104_d3dcdca861 podcast_1586791104_d3dcdca861, AudioItem audioitem)
	{
		this$0 = podcast_1586791104_d3dcdca861;
		item = audioitem;
	}

	@Override
	public final void run ()
	{
		this$0.removeDialog(3);
		Podcast_1586791104_d3dcdca861.clearTrackInfoState(this$0);
		// Unlike the TrackInfoListener path, the view refresh runs before the fields are set and
		// bound.
		Podcast_1586791104_d3dcdca861.refreshTrackInfoView(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1586791104_d3dcdca861.bindTrackInfoFields(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	} // run
}
