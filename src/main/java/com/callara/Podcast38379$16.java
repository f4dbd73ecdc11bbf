/*
 * Track-info callback that removes dialog 3, fills the owner's track fields from the item and the
 * returned TrackInfo, then shows dialog 2.
 */
package com.callara;

final class Podcast38379$16 implements TrackInfoListener {
    final Podcast38379 owner;
    final AudioItem item;
 
    Podcast38379$16(Podcast38379 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null info gives empty artist, album and year, while title and description still come
		// from the item.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		// All fields are set before prepareTrackInfoDialog and showDialog, so the dialog is built
		// from these values.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
    }
    
}
