/*
 * Runnable that removes dialog 3 from the Podcast38397 and shows a long toast saying track info
 * could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38397$18
        implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast38397$18(Podcast38397 podcast)
    {
        outer = podcast;
    }

    final Podcast38397 outer;
}
