/*
 * Callback run when track info arrives: it closes dialog 3, resets the activity's track fields,
 * copies title and description from the item and artist, album and year from the info (all empty
 * when the info is null), then binds and refreshes the views, marks info as shown and opens dialog
 * 2.
 */
package com.callara;

// Fills in the track info fields and shows the track info dialog.
final class Podcast38361$16 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo ti) {
    	final TrackInfo trackInfo = ti;
    	final Podcast38361 pod = outer;
    	pod.removeDialog(3);
    	Podcast38361.clearTrackInfo(pod);
    	pod.trackTitle = item.title;
        if (trackInfo != null) {
            pod.trackArtist = trackInfo.artist;
            pod.trackAlbum = trackInfo.album;
            pod.trackYear = trackInfo.year;
        } else {
            pod.trackArtist = "";
            pod.trackAlbum = "";
            pod.trackYear = "";
        }
        pod.trackShoutcast = "";
        pod.trackDescription = item.description;
        Podcast38361.bindTrackInfo(pod);
        pod.showingTrackInfo = true;
        pod.refreshTrackInfoViews();
        pod.showDialog(2);	    		
    }
	final AudioItem item;
	final Podcast38361 outer;
    Podcast38361$16(Podcast38361 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }
}
