/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1598721708_901894e561$18 implements Runnable
{
	final Podcast_1598721708_901894e561 outer;

	Podcast_1598721708_901894e561$18(Podcast_1598721708_901894e561 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
