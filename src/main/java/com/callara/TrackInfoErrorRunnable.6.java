/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string, changing none of the track-info fields.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Podcast_1586791069_1bea4c0a7f mainActivity;

    TrackInfoErrorRunnable( Podcast_1586791069_1bea4c0a7f mainActivity )
    {
        this.mainActivity = mainActivity;
    } // TrackInfoErrorRunnable()

    @Override
    public final void run()
    {
        mainActivity.removeDialog( 3 );

        Toast.makeText( mainActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    } // run()

} // class
