/*
 * Receives the result of a track-info lookup for one AudioItem, swaps dialog 3 for dialog 2 on the
 * owning Podcast38389, and fills its track-info fields from the result and the item.
 */
package com.callara;

final class Podcast38389$16 implements TrackInfoListener {
    final Podcast38389 this$0;
    final AudioItem val$item;

    Podcast38389$16(Podcast38389 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo incoming) {
        this$0.removeDialog(3);
        this$0.endLongOperation();
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so no values from an earlier item remain.
        if (incoming != null) {
            this$0.trackInfoArtist = incoming.artist;
            this$0.trackInfoAlbum = incoming.album;
            this$0.trackInfoYear = incoming.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.startLongOperation();
        this$0.showDialog(2);
    }
}
