/*
 * A track-info callback that fills the activity's fields with the item's title and description
 * plus the artist, album and year from the TrackInfo. It then marks track info as showing and
 * shows dialog 2 after removing dialog 3.
 */
package com.callara;

final class TrackInfoDialogListener implements TrackInfoListener {

    final AudioItem item;
    final Podcast_1586779968_f9bd898923 activity;

    TrackInfoDialogListener(final Podcast_1586779968_f9bd898923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Podcast_1586779968_f9bd898923.access$4700(activity);
        activity.trackInfoTitle = item.title;
        // A null TrackInfo gives empty strings, not nulls, for artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Set to empty whether or not a TrackInfo arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast_1586779968_f9bd898923.access$4500(activity);
        activity.trackInfoShowing = true;
        Podcast_1586779968_f9bd898923.access$4900(activity);
        activity.showDialog(2);
    }
}
