/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38386$18 implements Runnable {
	final Podcast38386 owner;
	
	Podcast38386$18(final Podcast38386 o) {
		this.owner = o;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);	// Progress dialog
		Toast
			.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();	
	}
}
