/*
 * Shows the track info looked up for one AudioItem in the activity's track-info dialog: it removes
 * dialog 3, fills the trackInfo fields and opens dialog 2.
 */
package com.callara;

final class Podcast_1598721316_a1a0faf085$16 implements TrackInfoListener {
    final Podcast_1598721316_a1a0faf085 activity;
    final AudioItem item;

    Podcast_1598721316_a1a0faf085$16(final Podcast_1598721316_a1a0faf085 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // The fields are reset first, so nothing from an earlier item is left over. Title and
        // description always come from the item, and shoutcast is always empty.
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // populateTrackInfoFields runs only after every field is set; prepareTrackInfoDialog and
        // showDialog follow it.
        this.activity.populateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
