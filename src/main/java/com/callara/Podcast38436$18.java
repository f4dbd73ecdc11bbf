/*
 * Removes the dialog with id 3 and tells the user, in a toast, that track info could not be
 * retrieved.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38436$18 implements Runnable
{
	final Podcast38436 podcast;

	Podcast38436$18(Podcast38436 activity)
	{
		super();
		podcast = activity;
    }

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
		return;
    }
}
