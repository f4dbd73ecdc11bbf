package com.callara;

final class Podcast38392$16 implements TrackInfoListener {
	
	Podcast38392$16(Podcast38392 p1, AudioItem item) {
		podcast = p1;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Closes dialog 3 before dialog 2 shows the track details.
		podcast.removeDialog(3);
		podcast.saveListPosition();
		podcast.trackInfoTitle = item.title;
		// When no info is found, empty strings replace the previous track's artist, album and
		// year.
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
		podcast.startRefreshAnimation();
		podcast.showingTrackInfo = true;
		podcast.expandPlaylist();
		podcast.showDialog(2);
	}
	
	final Podcast38392 podcast;
	final AudioItem item;
}
