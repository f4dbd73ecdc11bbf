/*
 * Shows track info for one item without fetched details: title and description come from the item
 * and every other field is blanked.
 */
package com.callara;

final class Podcast38357$17 implements Runnable {
    final Podcast38357 owner;
    final AudioItem item;

    Podcast38357$17(Podcast38357 podcast38357, AudioItem gm) {
        owner = podcast38357;
        item = gm;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, as in the listener path.
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.displayTrackInfo();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
