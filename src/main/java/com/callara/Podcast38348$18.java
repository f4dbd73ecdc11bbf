/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the podcast
 * screen.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38348$18 implements Runnable {
   final Podcast38348 podcast;

   Podcast38348$18(Podcast38348 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
