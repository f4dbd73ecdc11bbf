/*
 * Fills the activity's track-info fields from a TrackInfo result and opens dialog 2 after closing
 * dialog 3. When info is null, the artist, album and year fields are cleared.
 */
package com.callara;

final class Podcast_1586779618_606b6c5dc9$16 implements TrackInfoListener {
	final Podcast_1586779618_606b6c5dc9 activity;
	final AudioItem item;

	Podcast_1586779618_606b6c5dc9$16(Podcast_1586779618_606b6c5dc9 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = this.item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both cases, and the description always comes from the
		// item rather than from info.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The view is refreshed only after every field is set, and dialog 2 is shown last.
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.hideRefreshProgress();
		activity.showDialog(2);
	}
}
