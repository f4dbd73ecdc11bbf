/*
 * Track-info callback for one audio item: it dismisses dialog 3, fills the outer activity's
 * track-info fields from the loaded info or with blanks, and enables the scriptToPlay menu item.
 * It then marks info as showing and opens dialog 2.
 */
package com.callara;

final class Podcast38384$16 implements TrackInfoListener {
    final Podcast38384 outer;
    final AudioItem item;

    Podcast38384$16(Podcast38384 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog 3 is dismissed before the track info dialog 2 opens.
        this.outer.removeDialog(3);

        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year alongside the
        // item's own title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.enableMenuItem(this.outer.scriptToPlay, true);

        this.outer.showingTrackInfo = true;

        outer.setCanGoToShortNarrowingZone();

        this.outer.showDialog(2);
    }
}
