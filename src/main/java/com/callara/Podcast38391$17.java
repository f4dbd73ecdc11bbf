/*
 * Shows dialog 2 for an item without fetched details: only the title and description are set, and
 * the other fields are cleared.
 */
package com.callara;

final class Podcast38391$17 implements Runnable {
	final AudioItem item;
	final Podcast38391 owner;
	Podcast38391$17(
            Podcast38391 owner,
            AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
 	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.saveListPosition();
		// The refresh animation starts before the fields are filled, which is the reverse of the
		// order in the TrackInfo listener.
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.expandPlaylist();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
