/*
 * Removes dialog 3 from the outer player and shows a long toast saying the track info could not be
 * fetched.
 */
package com.callara;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Podcast_Player outer;
	
	TrackInfoErrorRunnable(Podcast_Player aOuter)
	{
		outer = aOuter;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
