/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * leaving artist, album, year and shoutcast fields empty.
 */
package com.callara;

final class Podcast38379$17 implements Runnable {
    final Podcast38379 owner;
    final AudioItem item;

    Podcast38379$17(Podcast38379 podcast, AudioItem audioitem) {
		owner = podcast;
		item = audioitem;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog is called here before the fields are set, the reverse of the
		// order in Podcast38379$16.
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
    }

}
