/*
 * Handles track info arriving for one audio item. It closes dialog 3, copies the item's title and
 * description and any fetched artist, album and year onto the activity, then shows dialog 2.
 */
package com.callara;

final class Podcast_1598721432_367d0cc25e$16
  implements TrackInfoListener
{
	final Podcast_1598721432_367d0cc25e this$0;
	final AudioItem item;

	Podcast_1598721432_367d0cc25e$16(Podcast_1598721432_367d0cc25e activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Podcast_1598721432_367d0cc25e.access$4700(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog. Artist, album and year are overwritten with empty
		// strings so values from an earlier item are not left behind.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1598721432_367d0cc25e.access$4500(this$0);
		this$0.showingTrackInfo = true;
		Podcast_1598721432_367d0cc25e.access$4900(this$0);
		this$0.showDialog(2);
	}
}
