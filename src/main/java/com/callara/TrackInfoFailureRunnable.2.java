package com.callara;

import android.widget.Toast;

/**
 * Handles a track-info failure by removing the outer activity's dialog and showing a long toast
 * saying track info could not be fetched.
 */
final class TrackInfoFailureRunnable implements Runnable
{

    TrackInfoFailureRunnable(Podcast_1586779757_41befd273b outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

    final Podcast_1586779757_41befd273b outer;
}
