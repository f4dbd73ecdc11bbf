/*
 * Shows the same dialog as Podcast38359$16 but without any track info: it removes dialog 3 and
 * fills only the title and description from the item, leaving every other field empty. Here
 * access$4900 runs before the fields are filled rather than after.
 */
package com.callara;

final class Podcast38359$17 implements Runnable {
    final Podcast38359 this$0;
    final AudioItem val$item;

    Podcast38359$17(Podcast38359 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Podcast38359.access$4700(this$0);
        Podcast38359.access$4900(this$0);

        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Podcast38359.access$4500(this$0);

        this$0.showingTrackInfo = true;

        this$0.showDialog(2);
    }
}
