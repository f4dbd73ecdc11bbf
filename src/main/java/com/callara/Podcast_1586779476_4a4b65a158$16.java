/*
 * Fills the outer object's track info fields once track info arrives: title and description come
 * from the audio item, artist, album and year from the track info or blank when it is null, then
 * closes dialog 3 and shows dialog 2.
 */
package com.callara;

final class Podcast_1586779476_4a4b65a158$16 implements TrackInfoListener
{
	final Podcast_1586779476_4a4b65a158 this$0;
	final AudioItem val$ai;

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		this$0.removeDialog(3);
		Podcast_1586779476_4a4b65a158.access$4700(this$0);
		this$0.trackInfoTitle = val$ai.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		Podcast_1586779476_4a4b65a158.access$4500(this$0);
		this$0.showingTrackInfo = true;
		Podcast_1586779476_4a4b65a158.access$4900(this$0);
		this$0.showDialog(2);
	}

	Podcast_1586779476_4a4b65a158$16(Podcast_1586779476_4a4b65a158 outerClass, AudioItem ai)
	{
		super();
		this.this$0 = outerClass;
		this.val$ai = ai;
	}
}
