/*
 * Runnable that shows track info for one audio item using only the item's own title and
 * description, after removing dialog 3.
 */
package com.callara;

final class Podcast_1586779681_ab4d3232dc$17 implements Runnable {

	final Podcast_1586779681_ab4d3232dc outer;
	final AudioItem item;
	Podcast_1586779681_ab4d3232dc$17(Podcast_1586779681_ab4d3232dc activity,
			AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshProgress();

		// Update now with existing data 
		outer.updateTrackInfoViews();

		// Fill-in data

		outer.trackInfoTitle = item.title;
		// No lookup result exists here, so artist, album, year and shoutcast are always cleared.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
				
		outer.prepareTrackInfo();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
