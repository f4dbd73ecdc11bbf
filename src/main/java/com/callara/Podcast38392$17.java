package com.callara;

final class Podcast38392$17 implements Runnable {
	
	Podcast38392$17(Podcast38392 p1, AudioItem item) {
		podcast = p1;
		this.item = item;
	}

	/**
	 * Fallback when no track info is available: shows dialog 2 with only the item's title and
	 * description.
	 */
	@Override
	public final void run() {
		podcast.removeDialog(3);	
		podcast.saveListPosition();
		podcast.expandPlaylist();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		
		podcast.startRefreshAnimation();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
	
	final Podcast38392 podcast;
	final AudioItem item;
}
