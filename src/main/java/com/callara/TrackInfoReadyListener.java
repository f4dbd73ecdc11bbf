package com.callara;

final class TrackInfoReadyListener implements TrackInfoListener
{
	final Podcast38394 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Podcast38394 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title; // Set track title from AudioItem.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist; // Set track artist from TrackInfo.
			owner.trackInfoAlbum = trackInfo.album; // Set track album from TrackInfo.
			owner.trackInfoYear = trackInfo.year; // Set track year from TrackInfo.
		}
		else
		{
			// Empty strings instead of null, so the artist, album and year fields are simply blank
			// when no track info is returned.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description; // Set description from AudioItem.
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshControls();
		owner.showDialog(2);
	}

}
