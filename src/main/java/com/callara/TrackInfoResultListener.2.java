/*
 * Copies a track info result into the podcast's fields, with title and description always taken
 * from the item, then saves them, releases the Wi-Fi lock and orientation, and replaces dialog 3
 * with dialog 2.
 */
package com.callara;

/**
 * Receives the track info of an item and shows it in the track info dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {
	final Podcast38433 podcast;
	final AudioItem item;

	TrackInfoResultListener(Podcast38433 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		podcast.removeDialog(3);
		podcast.releaseWiFiLock();
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";			
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.saveTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.unlockOrientation();
		podcast.showDialog(2);
	}
}
