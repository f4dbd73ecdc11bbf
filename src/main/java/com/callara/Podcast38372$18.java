/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info message as a long toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38372$18 implements Runnable {
	final Podcast38372 podcast;

	Podcast38372$18(Podcast38372 podcast2) {
		podcast = podcast2;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
