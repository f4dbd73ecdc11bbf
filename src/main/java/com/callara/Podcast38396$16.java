/*
 * Fills the owner's track fields from loaded track info, closes dialog 3 and shows dialog 2. Title
 * and description come from the item, and the shoutcast field is cleared.
 */
package com.callara;

final class Podcast38396$16
    implements TrackInfoListener
{

    final Podcast38396 owner;
    final AudioItem item;

    Podcast38396$16(Podcast38396 podcast38396, AudioItem audioitem)
    {
        owner = podcast38396;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Podcast38396.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast38396.updateTrackLabels(owner);
        owner.trackInfoShowing = true;
        Podcast38396.prepareTrackInfo(owner);
        owner.showDialog(2);
    }
}
