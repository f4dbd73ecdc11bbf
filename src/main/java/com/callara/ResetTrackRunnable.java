/*
 * Fills the activity's track-info fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.callara;

final class ResetTrackRunnable implements Runnable
{
    final Podcast_1586791069_1bea4c0a7f mainActivity;
    final AudioItem item;

    ResetTrackRunnable( Podcast_1586791069_1bea4c0a7f mainActivity,
                        AudioItem item )
    {
        this.mainActivity = mainActivity;
        this.item = item;
    } // ResetTrackRunnable()

    @Override
    public final void run()
    {
        mainActivity.removeDialog( 3 );

        // Only title and description come from the item.
        mainActivity.trackInfoTitle = this.item.title;
        mainActivity.trackInfoArtist = "";
        mainActivity.trackInfoAlbum = "";
        mainActivity.trackInfoYear = "";
        mainActivity.trackInfoShoutcast = "";
        mainActivity.trackInfoDescription = this.item.description;

        mainActivity.showingTrackInfo = true;

        mainActivity.showDialog( 2 );
    } // run()

} // class
