/*
 * Removes dialog 3 and reports in a toast that the track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38378$18 implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast38378 podcast;

    Podcast38378$18(Podcast38378 podcast1)
    {
        podcast = podcast1;
    }
}
