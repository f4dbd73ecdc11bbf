/*
 * Shows dialog 2 for the captured item with only its title and description, after removing dialog
 * 3 and clearing artist, album, year and shoutcast.
 */
package com.callara;

final class Podcast38398$17 implements Runnable {
	private final Podcast38398 podcast;
	private final AudioItem item;

	Podcast38398$17(Podcast38398 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
