/*
 * Shows track info for an item with no lookup data: closes dialog 3, takes title and description
 * from the item, blanks every other field and opens dialog 2.
 */
package com.callara;

final class Podcast38358$17 implements Runnable {

	final Podcast38358 podcast;
	final AudioItem item;


	Podcast38358$17(Podcast38358 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
