/*
 * Track-info callback for one audio item: it dismisses dialog 3, stops the timeout timer, fills
 * the outer object's track fields, refreshes labels and buttons, then opens dialog 2.
 */
package com.callara;

final class Podcast38435$16 implements TrackInfoListener {
    final Podcast38435 this$0;
    final AudioItem val$item;

    Podcast38435$16(Podcast38435 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoTimeoutTimer();
        this.this$0.trackTitle = this.val$item.title;
        // A null info still completes the display, with artist, album and year set to empty
        // strings; title and description come from the item in both cases.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoLabels();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlayPauseButtons();
        this.this$0.showDialog(2);
    }
}
