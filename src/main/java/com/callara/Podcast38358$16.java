package com.callara;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Podcast38358 podcast;
	final AudioItem item;


	TrackInfoLoadListener(Podcast38358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {

		// The dialog with id 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		podcast.lockTrackInfo();

		podcast.trackInfoTitle = item.title;

		// A null info blanks the artist, album and year, so the dialog does not show values left
		// over from an earlier track.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Fields are written between lock and unlock, and the dialog is shown only after the
		// unlock.
		podcast.unlockTrackInfo();
		podcast.showingTrackInfo = true;

		// Pending commands run after the showing flag is set and before the dialog is shown.
		podcast.handlePendingCommands();

		podcast.showDialog(2);
	}
}
