/*
 * Forwards one AudioItem's download result back to the Podcast38353 that started it, keeping the
 * message of certain statuses.
 */
package com.callara;

final class Podcast38353$TrackDownloadListener
  implements Downloader.DownloadListener
{
  final Podcast38353 podcast;
  final AudioItem item;

  Podcast38353$TrackDownloadListener(Podcast38353 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      podcast.lastBadHtml = message;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    podcast.onTrackDownloaded(item, result);
  }
}
