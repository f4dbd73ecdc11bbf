/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38361$18 implements Runnable {
	@Override
	public final void run() {
		final Podcast38361 pod = outer;
		pod.removeDialog(3);
		Toast.makeText(pod, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	    	
	final Podcast38361 outer;
	Podcast38361$18(Podcast38361 outer) {
    	this.outer = outer;
	}
}
