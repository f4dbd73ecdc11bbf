/*
 * A Runnable that fills the activity's track-info fields from the AudioItem alone: its title and
 * description, with artist, album, year and shoutcast set to empty strings. It then marks track
 * info as showing and shows dialog 2 after removing dialog 3.
 */
package com.callara;

final class ShowEmptyTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Podcast_1586779968_f9bd898923 activity;

    ShowEmptyTrackInfoRunnable(final Podcast_1586779968_f9bd898923 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Podcast_1586779968_f9bd898923.access$4700(activity);
        Podcast_1586779968_f9bd898923.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // Empty strings rather than nulls, the same values TrackInfoDialogListener uses when it
        // gets no TrackInfo.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast_1586779968_f9bd898923.access$4500(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
