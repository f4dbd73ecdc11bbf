/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be retrieved.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Podcast38376 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    TrackInfoFailedRunnable(Podcast38376 activity) {
        this.activity = activity;
    }
}
