/*
 * Receives track info for one AudioItem and fills the owning Podcast38432's info fields from it.
 * It then removes dialog 3 and shows dialog 2.
 */
package com.callara;

final class Podcast38432$16
implements TrackInfoListener {
    final Podcast38432 this$0;
    final AudioItem val$item;

    Podcast38432$16(Podcast38432 podcast, AudioItem audioItem) {
        this.this$0 = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Podcast38432.access$4700(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null info still leads to the dialog, with artist, album and genre set to empty
        // strings; title and location always come from the item.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.location;
        Podcast38432.access$4500(this.this$0);
        // Set before access$4900 and showDialog run, unlike in Podcast38432$17.
        this.this$0.infoReady = true;
        Podcast38432.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
