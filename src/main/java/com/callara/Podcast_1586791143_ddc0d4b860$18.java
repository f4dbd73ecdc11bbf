/*
 * Runnable that removes dialog 3 and tells the user, through a long toast, that track info could
 * not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586791143_ddc0d4b860$18 implements Runnable {

	final Podcast_1586791143_ddc0d4b860 owner;
	
	Podcast_1586791143_ddc0d4b860$18(Podcast_1586791143_ddc0d4b860 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner is the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
