/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast on the
 * activity.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38381$18 implements Runnable {
    final Podcast38381 activity;

    Podcast38381$18(Podcast38381 podcast38381) {
        activity = podcast38381;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
