/*
 * Shows track info for one audio item: closes dialog 3, fills artist, album and year from the info
 * or blanks them when it is null, clears shoutcast, copies the item's title and description,
 * pauses playback and shows dialog 2.
 */
package com.callara;

final class Podcast38366$16
	implements TrackInfoListener {
	
	final AudioItem item;
	
	Podcast38366$16(Podcast38366 podcast38366, AudioItem audioItem) {
        outer = podcast38366;
        
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {		
        outer.removeDialog(3);        
        outer.updateDialogInfo();
        outer.trackTitle = item.title;
        if (trackinfo != null) {            
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {            
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }           
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateInfoUrl();
        outer.showingTrackInfo = true;
        outer.pausePlayback();
        outer.showDialog(2);
	}
	
	final Podcast38366 outer;
}
