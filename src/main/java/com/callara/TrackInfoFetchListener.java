/*
 * Receives fetched details for one item and shows them in dialog 2 after removing dialog 3.
 * Artist, album and year come from the TrackInfo, while title and description come from the item.
 */
package com.callara;

final class TrackInfoFetchListener implements TrackInfoListener {
	final Podcast_1586779862_9e0b23ab34 activity;
	final AudioItem item;

	TrackInfoFetchListener(Podcast_1586779862_9e0b23ab34 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Podcast_1586779862_9e0b23ab34.access$4700(activity);
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Podcast_1586779862_9e0b23ab34.access$4500(activity);
		activity.showingTrackInfo = true;
		Podcast_1586779862_9e0b23ab34.access$4900(activity);
		activity.showDialog(2);
	}
}
