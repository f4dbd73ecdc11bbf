/*
 * Dismisses dialog 3 on the given Podcast38392 activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
	
	TrackInfoMissingRunnable(Podcast38392 activity) {
		podcast = activity;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Podcast38392 podcast;
}
