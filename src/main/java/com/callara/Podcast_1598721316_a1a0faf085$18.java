/*
 * Runnable that removes dialog 3 and shows a toast on the activity with the
 * unable_to_get_track_info string.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1598721316_a1a0faf085$18 implements Runnable {
    final Podcast_1598721316_a1a0faf085 activity;

    Podcast_1598721316_a1a0faf085$18(final Podcast_1598721316_a1a0faf085 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
