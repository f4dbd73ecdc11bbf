/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38399ToastRunnable
    implements Runnable
{
    final Podcast38399 podcast;

    Podcast38399ToastRunnable(Podcast38399 podcast_)
    {
        podcast = podcast_;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
