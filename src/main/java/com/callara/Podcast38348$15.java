/*
 * Download listener tied to one podcast screen and one item. Stream info is passed with both to
 * Podcast38348.access$2700, and for failure codes -3 or -1 the response body is kept in
 * lastBadHtml. Other codes are ignored.
 */
package com.callara;

final class Podcast38348$15 implements Downloader.DownloadListener {
   final Podcast38348 podcast;
   final AudioItem item;

   Podcast38348$15(Podcast38348 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      Podcast38348.access$2700(this.podcast, this.item, info);
   }

   @Override
   public final void onFailure(String body, int code) {
      if(code == -3 || code == -1) {
         this.podcast.lastBadHtml = body;
      }

   }
}
