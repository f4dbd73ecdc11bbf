/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string in place of
 * track info.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38358$18 implements Runnable {

	final Podcast38358 podcast;

	Podcast38358$18(Podcast38358 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
