/*
 * Shows track info using only the item's title and description, with every other field cleared,
 * then closes dialog 3 and opens dialog 2.
 */
package com.callara;

final class Podcast_1586779618_606b6c5dc9$17 implements Runnable {
	final Podcast_1586779618_606b6c5dc9 activity;
	final AudioItem item;

	Podcast_1586779618_606b6c5dc9$17(Podcast_1586779618_606b6c5dc9 activity, AudioItem audioitem)
	{
		this.activity = activity;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.hideRefreshProgress();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The refresh comes after all fields are assigned, so the view never shows values left
		// from an earlier track.
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
