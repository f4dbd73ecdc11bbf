/*
 * Fills the track-info fields of a Podcast38399 from an AudioItem, using only its title and
 * description and blanking artist, album, year and shoutcast. It then prepares the track info and
 * shows dialog 2 after removing dialog 3.
 */
package com.callara;

final class Podcast38399RefreshRunnable
    implements Runnable
{
    final Podcast38399 podcast;
    final AudioItem item;

    Podcast38399RefreshRunnable(Podcast38399 podcast_, AudioItem audioItem)
    {
        podcast = podcast_;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.startRefreshAnimation();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
