/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38398$18 implements Runnable {
	private final Podcast38398 podcast;

	Podcast38398$18(Podcast38398 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
