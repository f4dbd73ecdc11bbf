package com.callara;

final class ShowTrackInfoRunnable implements Runnable {

	final Podcast38358 podcast;
	final AudioItem item;


	ShowTrackInfoRunnable(Podcast38358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.lockTrackInfo();
		// Here pending commands run before the fields are filled, unlike TrackInfoLoadListener,
		// which runs them after the showing flag is set.
		podcast.handlePendingCommands();
		podcast.trackInfoTitle = item.title;
		// No lookup result is used here, so the artist, album and year are always blank.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.unlockTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
