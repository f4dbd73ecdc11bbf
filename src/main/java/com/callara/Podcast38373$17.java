/*
 * Opens info dialog 2 for a track using only its own title and description. Artist, album, year
 * and shoutcast are cleared after dialog 3 is closed and the info task is dropped.
 */
package com.callara;

final class Podcast38373$17 implements Runnable {
    final AudioItem val$audioItem;
    final Podcast38373 podcast38373;

    Podcast38373$17(Podcast38373 podcast38373, AudioItem audioItem) {
        this.podcast38373 = podcast38373;
        val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast38373.removeDialog(3);
        this.podcast38373.destroyTrackInfoTask();
        // Here the UI is blocked before the fields are filled, whereas the track-info callback
        // blocks it after.
        this.podcast38373.disableUIWhileInfo();
        this.podcast38373.trackInfoTitle = val$audioItem.title;
        this.podcast38373.trackInfoArtist = "";
        this.podcast38373.trackInfoAlbum = "";
        this.podcast38373.trackInfoYear = "";
        this.podcast38373.trackInfoShoutcast = "";
        this.podcast38373.trackInfoDescription = val$audioItem.description;
        this.podcast38373.handleInfoPlay();
        this.podcast38373.showingTrackInfo = true;
        this.podcast38373.showDialog(2);
    }
}
