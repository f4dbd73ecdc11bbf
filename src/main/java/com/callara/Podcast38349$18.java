/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38349$18
    implements Runnable
{

    final Podcast38349 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast38349$18(Podcast38349 podcast)
    {
        this$0 = podcast;
    }
}
