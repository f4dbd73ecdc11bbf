/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1598721227_20baf49213$18 implements Runnable {
	final /* synthetic */ Podcast_1598721227_20baf49213 this$0;

	Podcast_1598721227_20baf49213$18(Podcast_1598721227_20baf49213 asi) {
		super();
		this$0 = asi;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// 3: progress dialog
		this$0.removeDialog(3);
		// The outer Podcast_1598721227_20baf49213 instance is passed as the toast's Context.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
