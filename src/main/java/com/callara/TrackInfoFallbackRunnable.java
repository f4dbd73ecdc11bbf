/*
 * Runnable that fills the owner's track-info fields from the item alone. It uses only the title
 * and description and blanks artist, album, year and shoutcast. It then applies the fields, sets
 * showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.callara;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Podcast38394 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Podcast38394 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshControls();
		owner.trackInfoTitle = item.title; // Set track title from AudioItem.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
