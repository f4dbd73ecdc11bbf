/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38391$18 implements Runnable {
	final Podcast38391 owner;
	Podcast38391$18(Podcast38391 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
                owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
