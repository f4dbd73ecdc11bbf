/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Podcast_1586779862_9e0b23ab34 activity;

	UnableToGetTrackInfoRunnable(Podcast_1586779862_9e0b23ab34 activity) {
		this.activity = activity;
	}

	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
