/*
 * Passes stream details from a Downloader to the activity's showTrackInfo for the bound AudioItem,
 * and on error stores the error text in the activity's lastBadHtml for only two response codes.
 */
package com.callara;

final class TrackResolveListener implements Downloader.DownloadListener
{
    final Podcast_1586791069_1bea4c0a7f mainActivity;
    final AudioItem item;

    TrackResolveListener( Podcast_1586791069_1bea4c0a7f mainActivity,
                          AudioItem item )
    {
        this.mainActivity = mainActivity;
        this.item = item;
    } // TrackResolveListener()

    @Override
    public final void onStreamInfo( StreamInfo result )
    {
        mainActivity.showTrackInfo( this.item, result );
    } // onStreamInfo()

    // keeps the error text when the response code is -3 or -1
    @Override
    public final void onError( String error, int httpResponseCode )
    {
        // Any other code leaves lastBadHtml unchanged and the error is dropped.
        if( httpResponseCode == -3 || httpResponseCode == -1 )
        {
            mainActivity.lastBadHtml = error;
        }

    } // onError()

} // class
