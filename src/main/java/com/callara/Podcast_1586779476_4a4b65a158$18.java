/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586779476_4a4b65a158$18 implements Runnable
{
	final Podcast_1586779476_4a4b65a158 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Podcast_1586779476_4a4b65a158$18(Podcast_1586779476_4a4b65a158 outerClass)
	{
		super();
		this.this$0 = outerClass;
	}
}
