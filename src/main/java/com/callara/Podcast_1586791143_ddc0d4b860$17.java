/*
 * Runnable that shows dialog 2 for one audio item using only its title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.callara;

final class Podcast_1586791143_ddc0d4b860$17 implements Runnable {

	final Podcast_1586791143_ddc0d4b860 owner;
	final AudioItem item;
	
	Podcast_1586791143_ddc0d4b860$17(Podcast_1586791143_ddc0d4b860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		// Here the dialog is prepared before the fields are set.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoFields();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
