/*
 * Shows dialog 2 for one AudioItem with only its title and description, clearing the artist,
 * album, year and shoutcast fields.
 */
package com.callara;

final class Podcast38389$17 implements Runnable {
    final Podcast38389 this$0;
    final AudioItem val$item;

    Podcast38389$17(Podcast38389 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.endLongOperation();
        // Here startLongOperation runs before the fields are filled, while Podcast38389$16 calls
        // it just before showDialog(2).
        this$0.startLongOperation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
