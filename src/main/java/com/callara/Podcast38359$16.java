/*
 * Receives track info for one AudioItem and fills the activity's trackInfo fields from the item's
 * title and description plus the info's artist, album and year. It then sets showingTrackInfo,
 * runs access$4900 and shows dialog 2 after dialog 3 has been removed.
 */
package com.callara;

final class Podcast38359$16 implements TrackInfoListener {
    final Podcast38359 this$0;
    final AudioItem val$item;

    Podcast38359$16(Podcast38359 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);

        Podcast38359.access$4700(this$0);

        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        Podcast38359.access$4500(this$0);

        this$0.showingTrackInfo = true;

        Podcast38359.access$4900(this$0);

        this$0.showDialog(2);
    }
}
