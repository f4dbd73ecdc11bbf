/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38396$18
    implements Runnable
{

    final Podcast38396 owner;

    Podcast38396$18(Podcast38396 podcast38396)
    {
        owner = podcast38396;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
