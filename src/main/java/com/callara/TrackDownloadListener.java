/*
 * Relays Downloader results for one track to the Podcast38367 screen: stream info is shown with
 * the track via showTrackInfo, and for error types -1 and -3 the returned HTML is kept in
 * lastBadHtml, while other errors are ignored.
 */
package com.callara;

import com.callara.Downloader.DownloadListener;

final class TrackDownloadListener implements DownloadListener {
	final Podcast38367 outer;
    final AudioItem track;

    TrackDownloadListener(Podcast38367 outer, AudioItem trackInfo) {
        this.outer = outer;
        track = trackInfo;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo trackInfo) {
        outer.showTrackInfo(track, trackInfo);
    }

    @Override
    public final void onLoadError(String badHtml, int errorType) {
        if ((errorType == -3) || (errorType == -1)) {
            outer.lastBadHtml = badHtml;
        }
    }
}
