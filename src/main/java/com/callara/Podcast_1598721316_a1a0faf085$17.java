/*
 * Runnable that opens the track-info dialog for one AudioItem using only its title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.callara;

final class Podcast_1598721316_a1a0faf085$17 implements Runnable {
    final Podcast_1598721316_a1a0faf085 activity;
    final AudioItem item;

    Podcast_1598721316_a1a0faf085$17(final Podcast_1598721316_a1a0faf085 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback, except that prepareTrackInfoDialog is called
        // before the fields are set and no lookup result is used.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.populateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
