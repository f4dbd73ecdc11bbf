/*
 * Download callback bound to one audio item: a finished download is passed with the item to a
 * Podcast38382 helper, and some failures record their message on the activity.
 */
package com.callara;

final class Podcast38382$15
  implements Downloader.DownloadListener
{
  final Podcast38382 this$0;
  final AudioItem val$item;

  Podcast38382$15(Podcast38382 paramPodcast38382, AudioItem paramAudioItem)
  {
    this$0 = paramPodcast38382;
    val$item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    Podcast38382.access$2700(this$0, val$item, paramDownloadResult);
  }

  @Override
  public final void onFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 set downloadError; any other failure code is ignored here.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.downloadError = paramString;
  }
}
