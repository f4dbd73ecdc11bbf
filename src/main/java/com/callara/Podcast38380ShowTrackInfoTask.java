/*
 * Runnable that shows the track-info dialog for an item using only the item's own title and
 * description, setting the artist, album, year and Shoutcast fields to empty strings.
 */
package com.callara;

final class Podcast38380ShowTrackInfoTask implements Runnable {
    final Podcast38380 podcast;
    final AudioItem item;

    Podcast38380ShowTrackInfoTask(Podcast38380 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast38380.stopRefreshAnimation(podcast);
        Podcast38380.refreshTrackInfoView(podcast);
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Called only after every field is assigned; trackInfoShowing is then set before dialog 2
        // is shown.
        Podcast38380.updateTrackInfoViews(podcast);
        podcast.trackInfoShowing = true;
        podcast.showDialog(2);
    }

}
