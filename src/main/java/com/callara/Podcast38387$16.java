/*
 * Fills the Podcast38387 track-info fields from a TrackInfo result, then shows dialog 2. The title
 * and description always come from the AudioItem.
 */
package com.callara;

final class Podcast38387$16 implements TrackInfoListener {

	final Podcast38387 podcast;
	final AudioItem item;

	Podcast38387$16(Podcast38387 podcast, AudioItem audioItem) {

		this.podcast = podcast;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo currentTrackInfo) {

		podcast.removeDialog(3);
		podcast.dismissWaitDialog();
		podcast.trackInfoTitle = item.title;

		// A null result clears artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (currentTrackInfo != null) {

			podcast.trackInfoArtist = currentTrackInfo.artist;
			podcast.trackInfoAlbum = currentTrackInfo.album;
			podcast.trackInfoYear = currentTrackInfo.year;
		}
		else {

			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
