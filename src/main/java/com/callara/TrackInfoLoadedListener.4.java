/*
 * Gets the track info for one item, fills the owner's track fields, refreshes the display, marks
 * track info as shown and swaps dialog 3 for dialog 2.
 */
package com.callara;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{

    final Podcast_1598721671_067c6ce8b0 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Podcast_1598721671_067c6ce8b0 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

     @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.hideTrackInfo();
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year, so values left on the owner from an earlier
        // track are not shown.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackDisplay();
        owner.showingTrackInfo = true;
        owner.showTrackPanel();
        owner.showDialog(2);
    }
}
