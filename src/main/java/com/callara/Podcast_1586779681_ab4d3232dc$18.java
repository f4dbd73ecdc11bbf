/*
 * Runnable that removes dialog 3 and tells the user, with a long toast, that track info could not
 * be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586779681_ab4d3232dc$18 implements Runnable {

	final Podcast_1586779681_ab4d3232dc outer;
	Podcast_1586779681_ab4d3232dc$18(Podcast_1586779681_ab4d3232dc activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// Inform the user by showing a toast
		Toast.makeText(outer,R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();

	}
}
