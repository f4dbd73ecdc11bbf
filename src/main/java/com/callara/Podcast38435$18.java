/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38435$18 implements Runnable {
    final Podcast38435 this$0;

    Podcast38435$18(Podcast38435 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
