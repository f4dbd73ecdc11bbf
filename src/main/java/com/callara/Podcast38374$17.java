/*
 * Swaps dialog 3 for dialog 2, showing one audio item's title and description, with artist, album,
 * year and trackInfoShoutcast blanked.
 */
package com.callara;

    final class Podcast38374$17
            implements Runnable {

        final Podcast38374 owner;
        final AudioItem item;

        Podcast38374$17(Podcast38374 podcast, AudioItem audioitem) {
            owner = podcast;
            item = audioitem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            // Unlike the lookup listener, this refreshes the display before the fields are filled.
            owner.refreshTrackInfoDisplay();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
