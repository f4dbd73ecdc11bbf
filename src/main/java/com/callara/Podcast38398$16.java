/*
 * Fills the podcast's track-info fields for the captured item, then removes dialog 3 and shows
 * dialog 2.
 */
package com.callara;

final class Podcast38398$16 implements TrackInfoListener {
	private final Podcast38398 podcast;
	private final AudioItem item;

	Podcast38398$16(Podcast38398 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// With a null info the dialog is still shown, with artist, album and year blank; title and
		// description always come from the item.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
