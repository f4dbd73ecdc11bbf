/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38384$18 implements Runnable {
    final Podcast38384 outer;

    Podcast38384$18(Podcast38384 podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
