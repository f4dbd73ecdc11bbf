/*
 * Runnable that removes dialog 3 from the podcast and shows a long toast saying track info was
 * unavailable.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast38433 podcast;
	
	TrackInfoErrorTask(Podcast38433 podcast) {
		this.podcast = podcast;
	}

    @Override
    public final void run() {
    	podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
