/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the owner.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38379$18
    implements Runnable {
 
	final Podcast38379 owner;

    Podcast38379$18(Podcast38379 podcast) {
		owner = podcast;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
