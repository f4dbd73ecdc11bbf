/*
 * Track info callback for one item: it removes dialog 3 and fills the outer instance's track info
 * fields from the item and the looked-up TrackInfo. It then sets showingTrackInfo and shows dialog
 * 2, calling static helpers of the outer class between these steps.
 */
package com.callara;

final class Podcast_1598721227_20baf49213$16 implements TrackInfoListener {
	final /* synthetic */ Podcast_1598721227_20baf49213 this$0;
	final /* synthetic */ AudioItem val$item;

	Podcast_1598721227_20baf49213$16(Podcast_1598721227_20baf49213 asi, AudioItem audioitem) {
		super();
		this$0 = asi;
		val$item = audioitem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: progress dialog
		this$0.removeDialog(3);
		
		Podcast_1598721227_20baf49213.access$4700(this$0);

		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if (trackInfo!= null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast_1598721227_20baf49213.access$4500(this$0);

		// Set before showDialog(2) so the flag is already true when the dialog appears.
		this$0.showingTrackInfo = true;
		
		Podcast_1598721227_20baf49213.access$4900(this$0);

		// 2: track info dialog
		this$0.showDialog(2);
	}

}
