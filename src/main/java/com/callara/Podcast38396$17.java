/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3; artist,
 * album, year and shoutcast are set empty.
 */
package com.callara;

final class Podcast38396$17
    implements Runnable
{

    final Podcast38396 owner;
    final AudioItem item;

    Podcast38396$17(Podcast38396 podcast38396, AudioItem audioitem)
    {
        owner = podcast38396;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Podcast38396.clearTrackInfo(owner);
        // Here prepareTrackInfo runs before the fields are set, while the track info listener
        // calls it after updateTrackLabels.
        Podcast38396.prepareTrackInfo(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Podcast38396.updateTrackLabels(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
