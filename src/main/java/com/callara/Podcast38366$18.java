/*
 * Closes dialog 3 on the outer Podcast38366 and shows a toast saying the track info could not be
 * fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38366$18
	implements Runnable {
	
	Podcast38366$18(Podcast38366 podcast38366) { 
        outer = podcast38366;
    }

	@Override
	public final void run() {		
        outer.removeDialog(3);        
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Podcast38366 outer;
}
