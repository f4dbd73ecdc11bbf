/*
 * Once track info for one audio item arrives, removes dialog 3, fills the owning screen's
 * track-info fields from the item and the loaded info, and shows dialog 2.
 */
package com.callara;

final
class Podcast_1586791104_d3dcdca861$16
implements TrackInfoListener
{
	final AudioItem item;
	final Podcast_1586791104_d3dcdca861 this$0;

	Podcast_1586791104_d3dcdca861$16 (Podcast_1586791104_d3dcdca861 podcast_1586791104_d3dcdca861, AudioItem audioitem)
	{
		this$0 = podcast_1586791104_d3dcdca861;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded (TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Podcast_1586791104_d3dcdca861.clearTrackInfoState(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always blank here; the title and description always come from the
		// item, not from the loaded info.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1586791104_d3dcdca861.bindTrackInfoFields(this$0);
		this$0.showingTrackInfo = true;
		Podcast_1586791104_d3dcdca861.refreshTrackInfoView(this$0);
		this$0.showDialog(2);
	} // onTrackInfoLoaded
}
