/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586779618_606b6c5dc9$18 implements Runnable {
	final Podcast_1586779618_606b6c5dc9 activity;

	Podcast_1586779618_606b6c5dc9$18(Podcast_1586779618_606b6c5dc9 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
