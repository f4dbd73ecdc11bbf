/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38380TrackInfoErrorTask implements Runnable {
    final Podcast38380 podcast;

    Podcast38380TrackInfoErrorTask(Podcast38380 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
