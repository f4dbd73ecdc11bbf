/*
 * Fills the activity's track-info fields from the item and the loaded TrackInfo, then replaces
 * dialog 3 with dialog 2, with sharing enabled and media controls shown again.
 */
package com.callara;

final class Podcast38378$16 implements TrackInfoListener
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.dismissMediaControls();
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values left from an
        // earlier track are shown.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showShare();
        podcast.showingTrackInfo = true;
        podcast.ShowMediaControls();
        podcast.showDialog(2);
    }

    final Podcast38378 podcast;
    final AudioItem item;

    Podcast38378$16(Podcast38378 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }
}
