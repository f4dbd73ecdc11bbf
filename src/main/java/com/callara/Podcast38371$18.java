/*
 * Removes dialog 3, then shows a long toast saying the track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38371$18 implements Runnable {
	final Podcast38371 podcast;
	
	Podcast38371$18(Podcast38371 podcast) {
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
