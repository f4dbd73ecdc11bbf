/*
 * Fallback that shows the same track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast cleared. Unlike the listener version, access$4900 is called
 * here before the fields are filled.
 */
package com.callara;

final class Podcast38348$17 implements Runnable {
   final Podcast38348 podcast;
   final AudioItem item;

   Podcast38348$17(Podcast38348 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Podcast38348.access$4700(this.podcast);
      Podcast38348.access$4900(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast38348.access$4500(this.podcast);
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
