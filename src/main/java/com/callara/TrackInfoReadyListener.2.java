/*
 * Shows looked-up track info for an item: it removes dialog 3, clears old info, takes title and
 * description from the item and artist, album and year from trackInfo, blanking them when
 * trackInfo is null, then opens dialog 2.
 */
package com.callara;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Podcast_1598721384_07756df1d0 activity;
    final AudioItem item;

    TrackInfoReadyListener(Podcast_1598721384_07756df1d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackView();
        activity.showingTrackInfo = true;
        // Here the view is prepared after the fields are set and updateTrackView has run.
        activity.prepareTrackInfoView();
        activity.showDialog(2);
    }
}
