/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.callara;

import android.widget.Toast;

final class Podcast38434$18
      implements Runnable
{
   final Podcast38434 podcast;

   Podcast38434$18(final Podcast38434 podcast)
   {
      this.podcast = podcast;
   }

   @Override
   public final void run()
   {
      podcast.removeDialog( 3 );
      Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
