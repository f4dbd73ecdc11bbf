/*
 * Fills the Podcast38367 screen's track-info fields from the track's own title and description,
 * blanks artist, album, year and shoutcast, then replaces the dialog with id 3 by the dialog with
 * id 2.
 */
package com.callara;

final class ShowTrackInfoTask implements Runnable {
    final Podcast38367 outer;
    final AudioItem track;

    ShowTrackInfoTask(Podcast38367 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        {
            outer.removeDialog(3);
            outer.hideRefreshSpinner();
            outer.refreshTrackInfoView();
            outer.trackInfoTitle = track.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = track.description;
            outer.resetTrackInfoFields();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
}
