/*
 * Runnable that opens dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty; unlike the listener, it refreshes the views before setting and binding
 * the fields.
 */
package com.callara;

final class Podcast38361$17 implements Runnable {
	@Override
	public final void run() {
		final Podcast38361 pod = outer;
    	pod.removeDialog(3);
    	Podcast38361.clearTrackInfo(pod);
    	pod.refreshTrackInfoViews();
    	pod.trackTitle = item.title;
    	pod.trackArtist = "";
    	pod.trackAlbum = "";
    	pod.trackYear = "";
    	pod.trackShoutcast = "";
    	pod.trackDescription = item.description;
    	Podcast38361.bindTrackInfo(pod);
	    pod.showingTrackInfo = true;
	    pod.showDialog(2);				
	}
	final AudioItem item;
	final Podcast38361 outer;
	Podcast38361$17(Podcast38361 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
