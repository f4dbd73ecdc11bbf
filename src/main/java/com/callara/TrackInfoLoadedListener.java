/*
 * Track-info callback that removes dialog 3, fills the activity's fields from the AudioItem and
 * the TrackInfo, and then shows dialog 2.
 */
package com.callara;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Podcast38376 activity;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Podcast38376.access$4700(activity);
        activity.trackTitle = audioItem.title;
        // A null TrackInfo still shows the dialog, with artist, album and year blank rather than
        // left from the previous track; shoutcast is always blanked here.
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
        activity.trackDescription = audioItem.description;
        Podcast38376.access$4500(activity);
        activity.showingTrackInfo = true;
        Podcast38376.access$4900(activity);
        activity.showDialog(2);
    }

    TrackInfoLoadedListener(final Podcast38376 activity,
        final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
