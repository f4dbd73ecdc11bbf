package com.callara;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Podcast38431 owner;
	final AudioItem item;

	/**
	 * @param podcast The instantiating {@link Podcast38431}.
	 * @param audioItem The {@link AudioItem} whose track info is shown.
	 */
	ShowEmptyTrackInfoRunnable(Podcast38431 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	/**
	 * Shows a track info dialog with only the item's title and description.
	 */
	@Override
	public final void run() {
		// Same sequence as TrackInfoLoadedListener with null info, except that cover art is
		// requested before the fields are filled in.
		owner.removeDialog(3);
		owner.clearTrackInfoCache();
		owner.getCoverArt();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
