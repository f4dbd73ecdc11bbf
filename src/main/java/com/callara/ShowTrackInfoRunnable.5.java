/*
 * Fills the outer Podcast_Player's info fields from an AudioItem's title and URL alone, blanking
 * artist, album, genre and comment, then swaps dialog 3 for dialog 2.
 */
package com.callara;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Podcast_Player outer;
	
	ShowTrackInfoRunnable(Podcast_Player aOuter, AudioItem anItem)
	{
		outer = aOuter;
		item = anItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast_Player.access$4700(outer);
		Podcast_Player.access$4900(outer);
		
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Podcast_Player.access$4500(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
