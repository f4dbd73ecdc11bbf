/*
 * Closes the fetch progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38346$18 implements Runnable {

	Podcast38346$18(Podcast38346 podcast) {
		this.host=podcast;
	}

	private final Podcast38346 host;
	
	@Override
	public final void run() {
		// progress dialog shown while fetching
		host.removeDialog(3);
		android.widget.Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
