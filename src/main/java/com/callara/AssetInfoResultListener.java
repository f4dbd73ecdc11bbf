package com.callara;

/**
 * Shows the info dialog for one item with whatever track info came back; a null result gives empty
 * artist, album and year.
 */
final class AssetInfoResultListener implements TrackInfoListener {
	final Podcast38372 podcast;
	final AudioItem item;

	AssetInfoResultListener(Podcast38372 activity, AudioItem audioItem) {
		podcast = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the pending fetch cleared first so a late result cannot bring it back
		// once dialog 2 is shown.
		podcast.removeDialog(3);
		// Both pending fields are cleared with the dialog, before any track field is set.
		podcast.pendingTask = null;
		podcast.pendingItem = null;
		podcast.trackTitle = item.title;
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackYear = trackInfo.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		// Shoutcast text is always cleared, as this item is not a live stream.
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		// Each info dialog opens scrolled to the top, not where the previous one was left.
		podcast.infoScrollY = 0;
		podcast.showingTrackInfo = true;
		// Dialog 2 reads the fields set above, so all of them are filled before it is shown.
		podcast.showDialog(2);
	}
}
