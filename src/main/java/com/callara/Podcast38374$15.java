/*
 * Receives the result of a stream-info download for one audio item, handing the info to the owner
 * for display and keeping the raw response of certain failures.
 */
package com.callara;

    final class Podcast38374$15
            implements StreamInfoFetcher.DownloadListener {

        final Podcast38374 owner;
        final AudioItem item;

        Podcast38374$15(Podcast38374 podcast, AudioItem audioitem) {
            owner = podcast;
            item = audioitem;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            owner.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String response, int code) {
            // Only codes -3 and -1 keep the response; other errors are ignored.
            if (code == -3 || code == -1) owner.lastBadHtml = response;
        }
    }
