/*
 * Listener that fills the activity's track-info fields for one audio item from a TrackInfo result,
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.callara;

final class Podcast_1586779681_ab4d3232dc$16 implements TrackInfoListener {

	final Podcast_1586779681_ab4d3232dc outer;
	final AudioItem item;
	Podcast_1586779681_ab4d3232dc$16(Podcast_1586779681_ab4d3232dc activity,
			AudioItem audioItem) {
		outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		// Fill-in data
		outer.trackInfoTitle = item.title;

		// A null result blanks artist, album and year, while title and description still come from
		// the item.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoViews();
		outer.showDialog(2);
	}
}
