/*
 * Runnable that shows dialog 2 for one item with only its title and description filled in, after
 * removing dialog 3 and clearing the pending track info request.
 */
package com.callara;

final class Podcast38381$17 implements Runnable {
    final Podcast38381 activity;
    final AudioItem item;

    Podcast38381$17(Podcast38381 podcast38381, AudioItem audioitem) {
        activity = podcast38381;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRequest();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Every field other than title and description is set to empty, so nothing from a
        // previously shown item carries over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
