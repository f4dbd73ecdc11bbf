/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info string resource.
 */
package com.callara;

import android.widget.Toast;

    final class Podcast38374$18
            implements Runnable {

        final Podcast38374 owner;

        Podcast38374$18(Podcast38374 podcast) {
            owner = podcast;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            int resId = R.string.unable_to_get_track_info;
            Toast.makeText(owner, resId, Toast.LENGTH_LONG).show();
        }
    }
