/*
 * Receives fetched track info and copies it into a Podcast38399's track-info fields, taking the
 * title and description from the AudioItem. It then prepares the info and shows dialog 2 in place
 * of dialog 3.
 */
package com.callara;

final class Podcast38399TrackInfoListener
    implements TrackInfoListener
{
    final Podcast38399 podcast;
    final AudioItem item;

    Podcast38399TrackInfoListener(Podcast38399 trackInfoPodcast, AudioItem audioItem)
    {
        podcast = trackInfoPodcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead of null.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.startRefreshAnimation();
        podcast.showDialog(2);
    }
}
