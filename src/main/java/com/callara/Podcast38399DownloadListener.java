package com.callara;

final class Podcast38399DownloadListener implements Downloader.DownloadListener
{
    final Podcast38399 podcast;
    final AudioItem item;
    
    Podcast38399DownloadListener(Podcast38399 downloadedPodcast, AudioItem audioItem)
    {
       podcast = downloadedPodcast;
       item = audioItem;
    }
    
    // Shows the downloaded track info for the item
    @Override
    public final void onDownloaded(DownloadResult downloadResult)
    {
        podcast.showTrackInfo(item, downloadResult);
    }

    // Remembers the source reported with status codes -3 and -1
    @Override
    public final void onStatus(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            podcast.lastFailedUrl = s;
        }
    }
}
