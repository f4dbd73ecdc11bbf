/*
 * Runnable that shows the track-info dialog for one item with no fetched details, taking only
 * title and description from the item.
 */
package com.callara;

final class Podcast38435$17 implements Runnable {
    final Podcast38435 this$0;
    final AudioItem val$item;

    Podcast38435$17(Podcast38435 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoTimeoutTimer();
        this.this$0.refreshPlayPauseButtons();
        this.this$0.trackTitle = this.val$item.title;
        // Artist, album, year and shoutcast are cleared so values from an earlier track are not
        // displayed.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
