/*
 * Fallback that shows track info built from the item alone: it removes dialog 3, clears and
 * prepares the track view, sets title and description, blanks artist, album, year and shoutcast,
 * then marks info shown and opens dialog 2.
 */
package com.callara;

final class TrackInfoFallbackRunnable implements Runnable {

    final Podcast_1598721384_07756df1d0 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Podcast_1598721384_07756df1d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoView();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
