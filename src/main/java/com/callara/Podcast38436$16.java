/*
 * Fills the activity's track info fields for one audio item from a track info lookup, then shows
 * the dialog; the title and description always come from the item.
 */
package com.callara;

final class Podcast38436$16 implements TrackInfoListener
{
	final Podcast38436 podcast;
	final AudioItem item;

	Podcast38436$16(Podcast38436 activity, AudioItem audioitem)
	{
		super();
		podcast = activity;
		item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null lookup result sets artist, album and year to empty strings.
		if (trackinfo != null)
		{
			podcast.trackInfoArtist = trackinfo.artist;
			podcast.trackInfoAlbum = trackinfo.album;
			podcast.trackInfoYear = trackinfo.year;
        }
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
        }
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		return;
    }
}
