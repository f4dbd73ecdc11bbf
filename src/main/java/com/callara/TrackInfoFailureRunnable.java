/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Podcast_1586779280_1b6214aa17 activity;

    TrackInfoFailureRunnable(final Podcast_1586779280_1b6214aa17 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
