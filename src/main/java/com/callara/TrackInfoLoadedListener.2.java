/*
 * Copies the item's title and description and the loaded artist, album and year into podcast's
 * track info fields, then closes the progress and info dialogs and shows dialog 2.
 */
package com.callara;

/**
 * Track information was loaded.
 *
 * Set some values, then pop up the dialog.
 */

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast38395 podcast;
	final AudioItem item;

	TrackInfoLoadedListener(Podcast38395 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.dismissProgressDialog();
		podcast.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings rather than left over from an earlier track.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.initTrackInfoDialog();
		podcast.showingTrackInfo = true;
		podcast.dismissInfoDialog();
		podcast.showDialog(2);
	}
}
