/*
 * Receives download results for one audio item: a result is passed to the activity's access$2700
 * together with that item, and error codes -3 and -1 store the response text in lastBadHtml.
 */
package com.callara;

final class Podcast_1586779914_1e6ce0c11b$15 implements DownloadListener
{
    final Podcast_1586779914_1e6ce0c11b this$0;
    final AudioItem audioItem;

    Podcast_1586779914_1e6ce0c11b$15(final Podcast_1586779914_1e6ce0c11b activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo streamInfo) {
        Podcast_1586779914_1e6ce0c11b.access$2700(this.this$0, this.audioItem, streamInfo);
    }
    
    @Override
    public final void onError(final String response, final int errorCode) {
        // Errors with any other code are dropped without a trace.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
