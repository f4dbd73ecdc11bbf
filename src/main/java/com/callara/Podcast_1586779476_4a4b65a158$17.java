/*
 * Fallback that shows the track info dialog with only the item's title and description, leaving
 * artist, album, year and the shoutcast field blank, after closing dialog 3.
 */
package com.callara;

final class Podcast_1586779476_4a4b65a158$17 implements Runnable
{
	final Podcast_1586779476_4a4b65a158 this$0;
	final AudioItem val$ai;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Podcast_1586779476_4a4b65a158.access$4700(this$0);
		Podcast_1586779476_4a4b65a158.access$4900(this$0);
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		Podcast_1586779476_4a4b65a158.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Podcast_1586779476_4a4b65a158$17(Podcast_1586779476_4a4b65a158 outerClass, AudioItem ai)
	{
		super();
		this.this$0 = outerClass;
		this.val$ai = ai;
	}
}
