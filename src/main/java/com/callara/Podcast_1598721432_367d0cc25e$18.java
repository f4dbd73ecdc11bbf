/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1598721432_367d0cc25e$18
  implements Runnable
{
	final Podcast_1598721432_367d0cc25e this$0;

	Podcast_1598721432_367d0cc25e$18(Podcast_1598721432_367d0cc25e activity)
	{
		this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
