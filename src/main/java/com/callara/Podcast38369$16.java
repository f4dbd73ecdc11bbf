/*
 * When a track lookup finishes, fills the outer screen's track-info fields, taking title and
 * description from the track and artist, album and year from the result, or blanks when the result
 * is null; it then closes dialog 3 and shows dialog 2.
 */
package com.callara;

final class Podcast38369$16 implements TrackInfoListener {
    final Podcast38369 outer;

    final AudioItem track;

    Podcast38369$16(Podcast38369 podcast, AudioItem audioitem)
    {
        outer = podcast;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = track.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.prepareTrackInfoDialog();
        // The views are updated and the dialog prepared before it is shown, so it opens with the
        // new values.
        outer.showDialog(2);
    }
}
