/*
 * Track info listener for one audio item: it clears dialog 3, fills the owner's track info fields
 * from the loaded info and the item, and then shows dialog 2.
 */
package com.callara;

final class Podcast_1586791143_ddc0d4b860$16 implements TrackInfoListener {
	
	final Podcast_1586791143_ddc0d4b860 owner;

	final AudioItem item;
	
	Podcast_1586791143_ddc0d4b860$16(Podcast_1586791143_ddc0d4b860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		// Dialog 3 is removed before anything else, so it is gone even if a later step fails.
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// The fields are pushed to the view only after every one is set.
		owner.updateTrackInfoFields();
		
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
