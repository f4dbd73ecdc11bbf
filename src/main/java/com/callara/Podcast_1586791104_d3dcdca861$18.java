/*
 * Removes dialog 3 on the owning screen and shows a toast saying track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586791104_d3dcdca861$18
	implements Runnable
{
	final Podcast_1586791104_d3dcdca861 this$0;

	Podcast_1586791104_d3dcdca861$18 (Podcast_1586791104_d3dcdca861 podcast_1586791104_d3dcdca861)
	{
		this$0 = podcast_1586791104_d3dcdca861;
	}

	@Override
	public final void run ()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	} // run
}
