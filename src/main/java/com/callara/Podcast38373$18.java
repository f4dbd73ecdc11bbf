/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38373$18 implements Runnable {
    final Podcast38373 podcast38373;

    Podcast38373$18(Podcast38373 podcast38373) {
        this.podcast38373 = podcast38373;
    }

    @Override
    public final void run() {
        this.podcast38373.removeDialog(3);
        Toast.makeText(this.podcast38373, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
