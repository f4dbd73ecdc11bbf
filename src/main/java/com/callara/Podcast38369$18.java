/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38369$18 implements Runnable {
    final Podcast38369 outer;

    Podcast38369$18(Podcast38369 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
