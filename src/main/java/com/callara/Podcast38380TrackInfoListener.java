/*
 * Receives track info for an item, stops the refresh animation, fills the podcast's track-info
 * fields and shows dialog 2; the title and description always come from the item itself.
 */
package com.callara;

final class Podcast38380TrackInfoListener implements TrackInfoListener {
    final Podcast38380 podcast;
    final AudioItem item;

    Podcast38380TrackInfoListener(Podcast38380 podcast,
                AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast38380.stopRefreshAnimation(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (null != trackInfo) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is cleared in both cases.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast38380.updateTrackInfoViews(podcast);
        podcast.trackInfoShowing = true;
        Podcast38380.refreshTrackInfoView(podcast);
        podcast.showDialog(2);
    }

}
