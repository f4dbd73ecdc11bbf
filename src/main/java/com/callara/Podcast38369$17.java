/*
 * Shows the track-info dialog without any lookup: title and description come from the track, while
 * artist, album, year and Shoutcast are blanked, and dialog 3 is replaced by dialog 2.
 */
package com.callara;

final class Podcast38369$17 implements Runnable {
    final Podcast38369 outer;

    final AudioItem track;

    Podcast38369$17(Podcast38369 podcast, AudioItem audioitem)
    {
        outer = podcast;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // The dialog is prepared before the fields are set here; updateTrackInfoViews below pushes
        // the values into it.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.updateTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
