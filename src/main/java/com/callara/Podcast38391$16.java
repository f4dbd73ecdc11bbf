/*
 * Fills the owner's track info fields from a TrackInfo plus the item's title and description. It
 * then expands the playlist, marks track info as shown and swaps dialog 3 for dialog 2.
 */
package com.callara;

/**
 * Listener for getting a track info async.
 */
final class Podcast38391$16 implements TrackInfoListener {
	final AudioItem item;
	final Podcast38391 owner;
	Podcast38391$16(
            Podcast38391 owner,
            AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (info!=null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.expandPlaylist();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
