/*
 * Shows the track info dialog with only the item's title and description, leaving the fetched
 * heading, subheading, body and notes blank.
 */
package com.callara;

final class Podcast38346$17 implements Runnable {

	Podcast38346$17(Podcast38346 p2, AudioItem item) {
		this.host=p2;
		this.item=item;
	}

	private final Podcast38346 host;
	private final AudioItem item;
	
	@Override
	public final void run() {
		// 3: progress dialog shown while fetching, 2: track info dialog
		host.removeDialog(3);
		host.clearTrackInfoFields();
		// Unlike the info listener, this refreshes the display before the new field values are
		// set.
		host.refreshTrackInfoDisplay();
		host.trackInfoTitle=item.title;
		host.trackInfoHeading="";
		host.trackInfoSubheading="";
		host.trackInfoBody="";
		host.trackInfoNotes="";
		host.trackInfoDescription=item.description;
		host.updateTrackInfoViews();
		host.showingTrackInfo = true;
		host.showDialog(2);
	}

}
