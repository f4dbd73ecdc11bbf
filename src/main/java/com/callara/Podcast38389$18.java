/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38389$18 implements Runnable {
    final Podcast38389 this$0;

    Podcast38389$18(Podcast38389 podcast) {
        this$0 = podcast;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
