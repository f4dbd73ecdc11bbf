/*
 * Forwards download results for one audio item to its podcast. A result goes to
 * getURLContentLength along with the item, and a failure with response code -3 or -1 records the
 * URL in lastBad7Html.
 */
package com.callara;

final class Podcast38434$15
      implements Downloader.DownloadListener
{
   final Podcast38434 podcast;
   final AudioItem item;

   Podcast38434$15(final Podcast38434 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void handleResult( final StreamInfo info )
   {
      podcast.getURLContentLength(item, info);
   }

   @Override
   public final void handleFailure( final String url, final int responseCode )
   {
      // Failures with any other response code are ignored.
      if ( ( responseCode == -3 ) ||
           ( responseCode == -1 ) )
      {
         podcast.lastBad7Html = url;
      }
   }

}
