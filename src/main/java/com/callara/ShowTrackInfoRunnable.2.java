/*
 * Runnable that removes dialog 3, fills the activity's track-info fields from the AudioItem alone,
 * and shows dialog 2; artist, album, year and shoutcast are blanked so values from an earlier
 * track do not carry over.
 */
package com.callara;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Podcast38376 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Podcast38376.access$4700(activity);
        Podcast38376.access$4900(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        Podcast38376.access$4500(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    ShowTrackInfoRunnable(final Podcast38376 activity,
        final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
