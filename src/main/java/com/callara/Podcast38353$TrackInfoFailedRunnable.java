/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38353$TrackInfoFailedRunnable
  implements Runnable
{
  final Podcast38353 podcast;

  Podcast38353$TrackInfoFailedRunnable(Podcast38353 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
