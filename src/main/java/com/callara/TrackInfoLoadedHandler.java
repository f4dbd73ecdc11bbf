/*
 * Receives the result of a track-info request and fills the activity's track-info fields from it
 * and from the bound AudioItem, then removes dialog 3 and shows dialog 2 with showingTrackInfo
 * set. Title and description always come from the item, and shoutcast is always blanked.
 */
package com.callara;

final class TrackInfoLoadedHandler implements TrackInfoListener
{
    final Podcast_1586791069_1bea4c0a7f mainActivity;
    final AudioItem item;

    TrackInfoLoadedHandler( Podcast_1586791069_1bea4c0a7f mainActivity,
                            AudioItem item )
    {
        this.mainActivity = mainActivity;
        this.item = item;
    } // TrackInfoLoadedHandler()

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        mainActivity.removeDialog( 3 );

        mainActivity.trackInfoTitle = this.item.title;

        // A null result still opens dialog 2, with artist, album and year set to empty strings so
        // no values remain from an earlier track.
        if( trackInfo != null )
        {
            mainActivity.trackInfoArtist = trackInfo.artist;
            mainActivity.trackInfoAlbum = trackInfo.album;
            mainActivity.trackInfoYear = trackInfo.year;
        }
        else // if track info not available
        {
            mainActivity.trackInfoArtist = "";
            mainActivity.trackInfoAlbum = "";
            mainActivity.trackInfoYear = "";
        } // if track info not available

        mainActivity.trackInfoShoutcast = "";

        mainActivity.trackInfoDescription = this.item.description;

        mainActivity.showingTrackInfo = true;

        mainActivity.showDialog( 2 );
    } // onTrackInfo

} // class
