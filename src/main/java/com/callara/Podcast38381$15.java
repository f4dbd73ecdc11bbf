/*
 * Download listener tied to one activity and one audio item: stream info opens the activity's
 * track info dialog for that item, and failures with codes -3 or -1 keep their text in
 * lastBadHtml.
 */
package com.callara;

final class Podcast38381$15 implements Downloader.DownloadListener {
    final Podcast38381 activity;
    final AudioItem item;

    Podcast38381$15(Podcast38381 podcast38381, AudioItem audioitem) {
        activity = podcast38381;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onFailure(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
