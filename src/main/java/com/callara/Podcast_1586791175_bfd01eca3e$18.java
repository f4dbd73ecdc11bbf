package com.callara;

import android.widget.Toast;

/**
 * Removes progress dialog and shows a message that track info is unavailable.
 */
final class Podcast_1586791175_bfd01eca3e$18 implements Runnable {
	final Podcast_1586791175_bfd01eca3e outer;
	
	/** Initialize the outer class. */
	Podcast_1586791175_bfd01eca3e$18(final Podcast_1586791175_bfd01eca3e this$0)
	{
		outer = this$0;
	}
	
	@Override
	public final void run()
	{
		// Progress dialog 3 is dismissed before the toast so the screen does not keep waiting.
		outer.removeDialog(3);
		Toast.makeText(outer
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG).show();
	}
	
}
