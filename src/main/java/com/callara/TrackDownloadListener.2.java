/*
 * Download callback that hands finished stream info to the podcast for display; for response codes
 * -3 and -1 it records the failing URL in lastBadHtml, and other error codes are ignored.
 */
package com.callara;

final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
  final Podcast38375 podcast;
  final AudioItem item;

  TrackDownloadListener(Podcast38375 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(StreamInfo streamInfo) {
    podcast.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onDownloadError(String url, int responseCode) {
    if (responseCode == -3 || responseCode == -1) {
      podcast.lastBadHtml = url;
    }
  }
}
