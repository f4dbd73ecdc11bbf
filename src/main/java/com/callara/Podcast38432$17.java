/*
 * Fills the owning Podcast38432's info fields from one AudioItem alone, leaving artist, album,
 * genre and comment empty, then replaces dialog 3 with dialog 2.
 */
package com.callara;

final class Podcast38432$17
implements Runnable {
    final Podcast38432 this$0;
    final AudioItem val$item;

    Podcast38432$17(Podcast38432 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast38432.access$4700(this.this$0);
        // Here access$4900 runs before the fields are set and before infoReady becomes true.
        Podcast38432.access$4900(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Podcast38432.access$4500(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
