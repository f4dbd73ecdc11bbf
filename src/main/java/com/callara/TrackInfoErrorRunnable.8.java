/*
 * Removes dialog 3 from the owner activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast_1598721671_067c6ce8b0 owner;

    TrackInfoErrorRunnable(Podcast_1598721671_067c6ce8b0 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
