/*
 * Fills the activity's track-info fields for one item from the item's title and description alone
 * and clears the artist, album, year and shoutcast fields. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.callara;

final class ShowTrackInfoRunnable implements Runnable {
	final Podcast_1586779862_9e0b23ab34 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast_1586779862_9e0b23ab34 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		Podcast_1586779862_9e0b23ab34.access$4700(activity);
		Podcast_1586779862_9e0b23ab34.access$4900(activity);
		// All fields are set before showDialog, so dialog 2 is built from this item's values.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast_1586779862_9e0b23ab34.access$4500(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
