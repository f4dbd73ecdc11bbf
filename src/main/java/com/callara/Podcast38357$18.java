/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38357$18 implements Runnable {
    final Podcast38357 owner;

    Podcast38357$18(Podcast38357 podcast38357) {
        owner = podcast38357;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
