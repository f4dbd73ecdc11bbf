/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38382$18
  implements Runnable
{
  final Podcast38382 this$0;

  Podcast38382$18(Podcast38382 paramPodcast38382)
  {
    this$0 = paramPodcast38382;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
