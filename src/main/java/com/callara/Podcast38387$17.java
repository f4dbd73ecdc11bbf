/*
 * Shows the track-info dialog for one AudioItem using only its title and description. Artist,
 * album, year and the shoutcast field are cleared to empty strings.
 */
package com.callara;

final class Podcast38387$17 implements Runnable {

	final Podcast38387 podcast;
	final AudioItem item;

	Podcast38387$17(Podcast38387 podcast, AudioItem item) {

		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {

		podcast.removeDialog(3);
		podcast.dismissWaitDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;
		podcast.trackInfoShowing = true;
		podcast.showDialog(2);
	}
}
