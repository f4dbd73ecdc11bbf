/*
 * Receives track info looked up for an item, closes dialog 3, copies artist, album and year into
 * the Podcast38358 fields, or blanks them when info is null, and opens dialog 2.
 */
package com.callara;

final class Podcast38358$16 implements TrackInfoListener {

	final Podcast38358 podcast;
	final AudioItem item;


	Podcast38358$16(Podcast38358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo info) {

		podcast.removeDialog(3);

		podcast.trackInfoTitle = item.title;

		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		// Shoutcast text is always cleared, and title and description come from the item, not from
		// the looked-up info.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}
