/*
 * Shows track info for one audio item when no details are available, using only its title and
 * description and leaving artist, album, year and shoutcast empty.
 */
package com.callara;

final class Podcast_1586779914_1e6ce0c11b$17 implements Runnable
{
    final Podcast_1586779914_1e6ce0c11b this$0;
    final AudioItem audioItem;

    Podcast_1586779914_1e6ce0c11b$17(final Podcast_1586779914_1e6ce0c11b activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelWatchdog();
        // Unlike the track info listener, this starts the dialog service before filling the
        // fields, and showDialog(2) still comes last.
        this.this$0.startDialogService();
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        Podcast_1586779914_1e6ce0c11b.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
