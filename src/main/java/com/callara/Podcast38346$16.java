/*
 * Fills the host's track info fields from the fetched info, using blank strings when info is null,
 * then refreshes the views and shows the track info dialog.
 */
package com.callara;

final class Podcast38346$16 implements TrackInfoListener {

	Podcast38346$16(Podcast38346 p2, AudioItem item) {
		this.host=p2;
		this.item=item;
	}

	private final Podcast38346 host;
	private final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// 3: progress dialog shown while fetching, 2: track info dialog
		host.removeDialog(3);
		// Fields are cleared first so nothing from a previously shown track remains. The title and
		// description always come from the item.
		host.clearTrackInfoFields();
		host.trackInfoTitle=item.title;
		if (info != null) {
			host.trackInfoHeading=info.heading;
			host.trackInfoSubheading=info.subheading;
			host.trackInfoBody=info.body;
		}
		else {
			host.trackInfoHeading="";
			host.trackInfoSubheading="";
			host.trackInfoBody="";
		}
		host.trackInfoNotes="";
		host.trackInfoDescription=item.description;
		host.updateTrackInfoViews();
		host.showingTrackInfo = true;
		host.refreshTrackInfoDisplay();
		host.showDialog(2);
	}

}
