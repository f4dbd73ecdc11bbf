package com.callara;

/** Receives the stream info of an audio item, or the text of a failed query. */
final class Podcast38349$15 implements Downloader.DownloadListener {
    
    final Podcast38349 this$0;
    
    final AudioItem val$item;

    Podcast38349$15(Podcast38349 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Hands the stream info and the item it belongs to back to the activity.
        Podcast38349.access$2700(this$0, val$item, info);
    }
    
    @Override
    public final void onError(String filename, int error)
    {
        // Only these two error codes record the file name. All other errors are ignored.
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = filename;
        }
    }

}
