/*
 * Shows the track info dialog for one audio item with only its title and description, every other
 * field set to empty.
 */
package com.callara;

final class Podcast38436$17
	implements Runnable
{

	final Podcast38436 podcast;
	final AudioItem item;

	Podcast38436$17(Podcast38436 activity, AudioItem audioitem)
	{
		super();
		podcast = activity;
		item = audioitem;
    }

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// Unlike the lookup listener, the dialog is prepared here before the fields are filled.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
		return;
    }
}
