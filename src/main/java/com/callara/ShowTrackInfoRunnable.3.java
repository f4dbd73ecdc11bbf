/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * the shoutcast field left empty. Unlike ShowTrackInfoListener, it refreshes the menu before the
 * fields are set.
 */
package com.callara;

final class ShowTrackInfoRunnable implements Runnable
{

    ShowTrackInfoRunnable(Podcast_1586779757_41befd273b outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshOptionsMenu();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

    final Podcast_1586779757_41befd273b outer;
	final AudioItem item;
}
