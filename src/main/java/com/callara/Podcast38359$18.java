/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long Toast on the
 * activity.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38359$18 implements Runnable {
    final Podcast38359 this$0;

    Podcast38359$18(Podcast38359 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
