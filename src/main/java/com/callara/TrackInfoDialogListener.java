/*
 * Fills the podcast's track-info fields once track info arrives, then shows dialog 2 after
 * removing dialog 3 and hiding the loading state. Title and description always come from the item
 * and the shoutcast field is blanked; artist, album and year come from the info, or are blanked
 * when it is null.
 */
package com.callara;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Podcast38385 podcast;

    final AudioItem item;

    TrackInfoDialogListener (Podcast38385 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast38385.hideLoadingState(podcast);
        podcast.trackInfoTitle = item.title;
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38385.updateTrackInfoViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast38385.prepareTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }

}
