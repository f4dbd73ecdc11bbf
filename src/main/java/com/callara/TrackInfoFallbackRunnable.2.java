package com.callara;

/**
 * Display the track info dialog with only the
 * title and description of the audio item
 */

final class TrackInfoFallbackRunnable implements Runnable {
	final Podcast38395 podcast;
	final AudioItem item;

	TrackInfoFallbackRunnable(Podcast38395 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as TrackInfoLoadedListener, but only the audio item's title and
		// description are filled in.
		podcast.removeDialog(3);
		podcast.dismissProgressDialog();
		podcast.dismissInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.initTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
