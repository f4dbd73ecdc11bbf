/*
 * Shows the track info dialog for an audio item without any lookup data. It closes the progress
 * dialog, resets and refreshes track info, then sets only the item's title and description.
 */
package com.callara;

final class Podcast38386$17 implements Runnable {
	final Podcast38386 owner;
	final AudioItem audioItem;
	
	Podcast38386$17(final Podcast38386 o, final AudioItem ai) {
		this.owner = o;
		this.audioItem = ai;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);	// Progress dialog
		owner.resetTrackInfo();
		owner.refreshTrackInfoDisplay();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// Track info dialog
	}
}
