/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast_1586779914_1e6ce0c11b$18 implements Runnable
{
    final Podcast_1586779914_1e6ce0c11b this$0;

    Podcast_1586779914_1e6ce0c11b$18(final Podcast_1586779914_1e6ce0c11b activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
