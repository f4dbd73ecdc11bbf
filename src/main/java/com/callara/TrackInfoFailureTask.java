/*
 * Removes the dialog with id 3 from the Podcast38367 screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Podcast38367 outer;

    TrackInfoFailureTask(Podcast38367 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
