/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38432$18
implements Runnable {
    final Podcast38432 this$0;

    Podcast38432$18(Podcast38432 podcast) {
        this.this$0 = podcast;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
