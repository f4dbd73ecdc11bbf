/*
 * Shows details for one audio item when no track info is available: closes dialog 3, pauses
 * playback, blanks artist, album, year and shoutcast, copies title and description, then shows
 * dialog 2.
 */
package com.callara;

final class Podcast38366$17
	implements Runnable {    
    final AudioItem item;    
    
    Podcast38366$17(Podcast38366 podcast38366, AudioItem audioItem) { 
    	outer = podcast38366;
        
    	item = audioItem;
    }

	@Override
	public final void run() {	
        outer.removeDialog(3);
        outer.updateDialogInfo();
        outer.pausePlayback();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateInfoUrl();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
    
    final Podcast38366 outer;
}
