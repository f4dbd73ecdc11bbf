/*
 * When track info arrives, closes dialog 3 and the progress indicator and fills the podcast's
 * track-info fields from the item and the loaded info, using empty strings when info is null, then
 * shows dialog 2.
 */
package com.callara;

final class Podcast38434$16
      implements TrackInfoListener
{
   final Podcast38434 podcast;
   final AudioItem item;

   Podcast38434$16(final Podcast38434 podcast, final AudioItem item)
   {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded( TrackInfo info )
   {
      podcast.removeDialog( 3 );
      podcast.hideProgress();

      podcast.trackInfoTitle = item.title;

      if ( null != info )
      {
         podcast.trackInfoArtist  = info.artist;
       podcast.trackInfoAlbum   = info.album;
       podcast.trackInfoYear    = info.year;
      }
      else
      {
         podcast.trackInfoArtist  = "";
         podcast.trackInfoAlbum   = "";
         podcast.trackInfoYear    = "";
      }
      podcast.trackInfoShoutcast  = "";
      podcast.trackInfoDescription = item.description;

      // keepBadHtmlForTrackInfo runs before clearBadHtml, so it sees the values before they are
      // cleared.
      podcast.keepBadHtmlForTrackInfo();
      podcast.showingTrackInfo = true;
      podcast.clearBadHtml();

      podcast.showDialog( 2 );
   }

}
