/*
 * Track-info callback: it resets the outer activity's track-info fields, fills them from the item
 * and the result, applies them, refreshes the menu and swaps the open dialog for another.
 */
package com.callara;

final class ShowTrackInfoListener implements TrackInfoListener
{

    ShowTrackInfoListener(Podcast_1586779757_41befd273b outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.refreshOptionsMenu();
		outer.showDialog(2);
	}

    final Podcast_1586779757_41befd273b outer;
	final AudioItem item;
}
