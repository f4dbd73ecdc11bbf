/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info. Toast.makeText needs a
 * thread with a Looper, such as the activity's UI thread.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Podcast_1586779968_f9bd898923 activity;

    TrackInfoErrorRunnable(final Podcast_1586779968_f9bd898923 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
