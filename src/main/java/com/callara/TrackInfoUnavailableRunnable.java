package com.callara;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Podcast38431 owner;

	/**
	 * @param podcast The instantiating {@link Podcast38431}.
	 */
	TrackInfoUnavailableRunnable(Podcast38431 podcast) {
		owner = podcast;
	}

	/**
	 * Dismisses the busy dialog and shows a toast saying that the track
	 * info could not be obtained.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner serves as the Context; this must run on the UI thread because it touches
		// dialogs and a Toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
