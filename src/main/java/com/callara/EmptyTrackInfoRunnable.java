/*
 * Fills the podcast's track-info fields with only the item's title and description, blanking
 * artist, album, year and the shoutcast field, then removes dialog 3, hides the loading state and
 * shows dialog 2.
 */
package com.callara;

final class EmptyTrackInfoRunnable implements Runnable {

    final Podcast38385 podcast;

    final AudioItem item;

    EmptyTrackInfoRunnable (Podcast38385 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast38385.hideLoadingState(podcast);
        Podcast38385.prepareTrackInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38385.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
