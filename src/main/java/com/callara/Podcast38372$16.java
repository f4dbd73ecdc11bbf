package com.callara;

/**
 * Shows the info dialog for one item with whatever track info came back; a null result gives empty
 * artist, album and year.
 */
final class Podcast38372$16 implements TrackInfoListener {
	final Podcast38372 podcast;
	final AudioItem item;

	Podcast38372$16(Podcast38372 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the loader stopped first so a late result cannot bring it back
		// once dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.cancelTrackInfoLoader();
		podcast.trackTitle = item.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		// Shoutcast text is always cleared, as this item is not a live stream.
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.adaptLabelText();
		podcast.showingTrackInfo = true;
		podcast.disablePlayback();
		podcast.showDialog(2);
	}
}
