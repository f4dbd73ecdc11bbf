package com.callara;

/**
 * Listens for a TrackInfo instance and then displays it in the track info dialog.
 */
final class Podcast38371$16 implements TrackInfoListener {
	final Podcast38371 podcast;
	final AudioItem track;
	
	Podcast38371$16(Podcast38371 podcast, AudioItem track) {
		this.podcast = podcast;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tagInfo) {
	
		// Closes the waiting dialog before the info dialog opens.
		podcast.removeDialog(3);
		podcast.finishTrackInfoRequest();

		// Use the track's own title and description, and the tag info, if any:
		podcast.trackTitle = track.title;
		// A null tagInfo still shows the dialog, with the tag fields blank.
		if (tagInfo != null) {
			podcast.trackArtist = tagInfo.artist;
			podcast.trackAlbum = tagInfo.album;
			podcast.trackYear = tagInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		// Cleared so info from an earlier stream doesn't show for this track.
		podcast.trackShoutcast = "";
		podcast.trackDescription = track.description;
		podcast.writeShoutcastInfo();
		podcast.showingTrackInfo = true;
		podcast.setTrack();
		podcast.showDialog(2);
	
	}

}
