/*
 * Handles the result of a track info lookup for one audio item: it closes the progress dialog,
 * clears the pending task and item, and fills the owner's track info fields from the result, or
 * with blanks when it is null. It then shows the track info dialog.
 */
package com.callara;

final class AssetTaskListener implements TrackInfoListener {
	final Podcast38386 owner;
	final AudioItem audioItem;
	
	AssetTaskListener(final Podcast38386 o, final AudioItem ai) {
		this.owner = o;
		this.audioItem = ai;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);	// Progress dialog
		owner.pendingTask = null;
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// No track info, so clear the labels
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);	// Track info dialog
	}
}
