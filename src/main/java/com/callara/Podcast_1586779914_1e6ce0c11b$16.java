/*
 * Receives track info for one audio item, closes dialog 3, cancels the watchdog, and fills the
 * activity's trackInfo fields before showing dialog 2.
 */
package com.callara;

final class Podcast_1586779914_1e6ce0c11b$16 implements TrackInfoListener
{
    final Podcast_1586779914_1e6ce0c11b this$0;
    final AudioItem audioItem;

    Podcast_1586779914_1e6ce0c11b$16(final Podcast_1586779914_1e6ce0c11b activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.cancelWatchdog();
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null, while
        // the title and description always come from the audio item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Podcast_1586779914_1e6ce0c11b.access$4500(this.this$0);
        // The flag is set before startDialogService and showDialog(2), so both run with it already
        // true.
        this.this$0.showingTrackInfo = true;
        this.this$0.startDialogService();
        this.this$0.showDialog(2);
    }
}
