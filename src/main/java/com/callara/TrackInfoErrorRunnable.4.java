/*
 * Removes dialog 3 on podcast and shows a long toast saying the track info could not be got.
 */
package com.callara;

import android.widget.Toast;

/**
 * Dismiss progress dialog, could not load track info
 */

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast38395 podcast;

	TrackInfoErrorRunnable(Podcast38395 podcast) {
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
