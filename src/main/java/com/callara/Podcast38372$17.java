/*
 * Closes dialog 3, cancels the track-info loader and disables playback, then fills the activity's
 * track fields with only the item's title and description, blanks the rest, refreshes the label
 * and shows dialog 2.
 */
package com.callara;

final class Podcast38372$17 implements Runnable {
	final Podcast38372 podcast;
	final AudioItem item;

	Podcast38372$17(Podcast38372 podcast2, AudioItem audioItem) {
		podcast = podcast2;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.cancelTrackInfoLoader();
		podcast.disablePlayback();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.adaptLabelText();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
