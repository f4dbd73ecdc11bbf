/*
 * Handles track info for one AudioItem: removes dialog 3, fills the outer object's trackInfo
 * fields, sets showingTrackInfo and shows dialog 2.
 */
package com.callara;

final class Podcast38345$16 implements TrackInfoListener {
	final Podcast38345 outer;
	final AudioItem item;

	Podcast38345$16(Podcast38345 podcast54, AudioItem audioitem) {
		this.outer = podcast54;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Podcast38345.access$4700(outer);

		outer.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty, while title and description still
		// come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;

		Podcast38345.access$4500(outer);
		outer.showingTrackInfo = true;

		Podcast38345.access$4900(outer);

		outer.showDialog(2);
	}
}
