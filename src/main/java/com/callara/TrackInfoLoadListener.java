/*
 * Receives looked-up TrackInfo for one AudioItem, copies artist, album and genre onto the outer
 * Podcast_Player, then swaps dialog 3 for dialog 2.
 */
package com.callara;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final AudioItem item;
	final Podcast_Player outer;
	
	TrackInfoLoadListener(Podcast_Player aOuter, AudioItem anItem)
	{
		outer = aOuter;
		item = anItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Podcast_Player.access$4700(outer);
		
		outer.infoTitle = item.title;
		// if no track info was found
		if (trackInfo == null)
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		else
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Podcast_Player.access$4500(outer);
		outer.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, access$4900 runs here after the info fields are set.
		Podcast_Player.access$4900(outer);
		outer.showDialog(2);
	}
}
