/*
 * Fills the podcast's track info fields from the item alone, then saves them, releases the Wi-Fi
 * lock and orientation, and swaps dialog 3 for dialog 2.
 */
package com.callara;

/**
 * Shows the track info dialog for an item without downloaded details.
 */
final class ShowTrackInfoTask implements Runnable {
	final Podcast38433 podcast;
	final AudioItem item;

	ShowTrackInfoTask(Podcast38433 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.releaseWiFiLock();
		podcast.unlockOrientation();
		podcast.trackInfoTitle = item.title;
		// Empty strings, not null, stand in for the details that no download supplied.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.saveTrackInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
