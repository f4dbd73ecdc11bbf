/*
 * Shows the track-info dialog for an item without loaded details: closes dialog 3 and the progress
 * indicator, fills title and description from the item, leaves the other fields blank, then shows
 * dialog 2.
 */
package com.callara;

final class Podcast38434$17
      implements Runnable
{
   final Podcast38434 podcast;
   final AudioItem item;

   Podcast38434$17(final Podcast38434 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run()
   {
      podcast.removeDialog( 3 );
      podcast.hideProgress();
      podcast.clearBadHtml();

      podcast.trackInfoTitle = item.title;
      podcast.trackInfoArtist  = "";
      podcast.trackInfoAlbum   = "";
      podcast.trackInfoYear    = "";
      podcast.trackInfoShoutcast  = "";
      podcast.trackInfoDescription = item.description;

      podcast.keepBadHtmlForTrackInfo();
      podcast.showingTrackInfo = true;

      podcast.showDialog( 2 );
   }

}
