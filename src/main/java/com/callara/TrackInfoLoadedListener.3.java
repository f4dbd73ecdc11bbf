package com.callara;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Podcast38431 owner;
	final AudioItem item;

	/**
	 * @param podcast The instantiating {@link Podcast38431}.
	 * @param audioItem The {@link AudioItem} whose track info is shown.
	 */
	TrackInfoLoadedListener(Podcast38431 podcast, AudioItem audioItem) {
		owner = podcast;
		item = audioItem;
	}

	/**
	 * Called when track info is available. Dismisses the busy dialog,
	 * clears the track info cache, fills in the track info fields and
	 * finally shows the track info dialog.
	 *
	 * @param info The {@link TrackInfo} to show, or null if none is available.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
		owner.removeDialog(3);
		owner.clearTrackInfoCache();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Saved before showingTrackInfo and showDialog so the dialog is built from the fields just
		// filled in.
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.getCoverArt();
		owner.showDialog(2);
	}
}
