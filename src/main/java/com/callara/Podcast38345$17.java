/*
 * Shows the same track-info dialog as Podcast38345$16 without fetched info: removes dialog 3,
 * takes title and description from the item, and blanks artist, album, year and shoutcast.
 */
package com.callara;

final class Podcast38345$17 implements Runnable {
	final Podcast38345 outer;
	final AudioItem item;

	Podcast38345$17(Podcast38345 podcast54, AudioItem audioitem) {
		this.outer = podcast54;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Podcast38345.access$4700(outer);

		Podcast38345.access$4900(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		Podcast38345.access$4500(outer);
		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
