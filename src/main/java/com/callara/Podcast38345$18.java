/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38345$18 implements Runnable {
	final Podcast38345 outer;

	Podcast38345$18(Podcast38345 podcast54) {
		this.outer = podcast54;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
