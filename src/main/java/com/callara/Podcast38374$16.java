/*
 * When a track-info lookup for one audio item finishes, fills the owner's track-info fields and
 * swaps dialog 3 for dialog 2.
 */
package com.callara;

    final class Podcast38374$16
            implements TrackInfoListener {

        final Podcast38374 owner;
        final AudioItem item;

        Podcast38374$16(Podcast38374 podcast, AudioItem audioitem) {
            owner = podcast;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blanked; title and
            // description come from the item either way.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.refreshTrackInfoDisplay();
            owner.showDialog(2);
        }
    }
