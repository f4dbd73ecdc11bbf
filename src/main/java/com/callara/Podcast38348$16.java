/*
 * Fills the podcast screen's track-info fields when info arrives for one item, then shows dialog 2
 * after removing dialog 3. The title and description always come from the item, and the shoutcast
 * field is always cleared. A null info leaves artist, album and year as empty strings.
 */
package com.callara;

final class Podcast38348$16 implements TrackInfoListener {
   final Podcast38348 podcast;
   final AudioItem item;

   Podcast38348$16(Podcast38348 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      Podcast38348.access$4700(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      if(info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast38348.access$4500(this.podcast);
      this.podcast.showingTrackInfo = true;
      Podcast38348.access$4900(this.podcast);
      this.podcast.showDialog(2);
   }
}
