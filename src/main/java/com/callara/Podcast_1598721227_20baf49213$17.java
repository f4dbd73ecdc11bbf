/*
 * Fallback that shows the track info dialog with only the item's title and description, clearing
 * every other track info field, after removing dialog 3 and calling two static helpers of the
 * outer class.
 */
package com.callara;

final class Podcast_1598721227_20baf49213$17 implements Runnable {
	final /* synthetic */ Podcast_1598721227_20baf49213 this$0;
	final /* synthetic */ AudioItem val$item;

	Podcast_1598721227_20baf49213$17(Podcast_1598721227_20baf49213 asi, AudioItem audioitem) {
		super();
		this$0 = asi;
		val$item = audioitem;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// 3: progress dialog
		this$0.removeDialog(3);
		Podcast_1598721227_20baf49213.access$4700(this$0);
		Podcast_1598721227_20baf49213.access$4900(this$0);

		this$0.trackInfoTitle = val$item.title;
		// These fields are cleared so that no artist, album, year or shoutcast text from an
		// earlier item carries over.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Podcast_1598721227_20baf49213.access$4500(this$0);

		this$0.showingTrackInfo = true;
		// 2: track info dialog
		this$0.showDialog(2);
	}

}
