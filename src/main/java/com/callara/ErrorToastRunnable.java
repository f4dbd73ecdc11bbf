/*
 * Posted to the activity to report that track info could not be shown: it removes dialog 3, then
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.callara;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Podcast_1598721384_07756df1d0 activity;

    ErrorToastRunnable(Podcast_1598721384_07756df1d0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
