/*
 * Fills the Podcast38367 screen's track-info fields when TrackInfo arrives for a track: title and
 * description come from the track, artist, album and year from the TrackInfo or empty strings when
 * it is null, and shoutcast is blanked. Unlike ShowTrackInfoTask, it refreshes the view only after
 * the fields are set, then shows the dialog with id 2.
 */
package com.callara;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Podcast38367 outer;
    final AudioItem track;

    TrackInfoLoadCallback(Podcast38367 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

       @Override
       public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.hideRefreshSpinner();
            outer.trackInfoTitle = track.title;
            if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
            } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = track.description;
            outer.resetTrackInfoFields();
            outer.showingTrackInfo = true;
            outer.refreshTrackInfoView();
            outer. showDialog(2);
    }
}
