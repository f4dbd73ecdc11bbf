package com.callara;

/**
 * Fallback that shows the info dialog with only the track's own title and description.
 */
final class Podcast38371$17 implements Runnable {
	final Podcast38371 podcast;
	final AudioItem track;
	
	Podcast38371$17(Podcast38371 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public final void run() {
		
		podcast.removeDialog(3);
		podcast.finishTrackInfoRequest();

		// Show the dialog with only the track's own info:
		podcast.setTrack();
		// Display the passed-in track's title:
		podcast.trackTitle = track.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = track.description;
		podcast.writeShoutcastInfo();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	
	}

}
