/*
 * Runnable that dismisses dialog 3 and shows dialog 2 for one audio item, with only its title and
 * description and every other track-info field blank. It matches the null-info path of
 * Podcast38384$16, except that setCanGoToShortNarrowingZone runs before the fields are set.
 */
package com.callara;

final class Podcast38384$17 implements Runnable {
    final Podcast38384 outer;
    final AudioItem item;

    Podcast38384$17(Podcast38384 podcast, AudioItem audioItem) {
        this.outer = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        outer.setCanGoToShortNarrowingZone();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.enableMenuItem(this.outer.scriptToPlay, true);

        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
