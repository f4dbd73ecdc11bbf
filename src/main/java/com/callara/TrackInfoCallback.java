package com.callara;

/**
 * Listener that shows the track info dialog once the track info is available.
 * <p/>
 */
final class TrackInfoCallback implements TrackInfoListener {

    /**
     * The parent activity.
     */
    final Podcast38347 owner;
    /**
     * The item whose track info is shown.
     */
    final AudioItem item;

    /**
     * Captures the activity and item used when the track info arrives.
     */
    TrackInfoCallback(Podcast38347 aCallaRa, AudioItem anItem) {

        owner = aCallaRa;

        item = anItem;
    }

    /*
     * (non-Javadoc)
     * @see com.callara.TrackInfoListener#onTrackInfo(com.callara.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo someInfo) {

        // Remove the track info progress dialog.
        owner.removeDialog(3);

        // The title and description always come from the item, so they show even when the tags
        // could not be read.
        owner.trackInfoTitle = item.title;

        // With no info, the artist, album and year are cleared, so values from an earlier item are
        // not shown.
        if (someInfo != null) {

            // A tag the file lacks arrives here as null, unlike the empty strings the no-info
            // branch sets.
            owner.trackInfoArtist = someInfo.artist;
            owner.trackInfoAlbum = someInfo.album;
            owner.trackInfoYear = someInfo.year;

        } else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared on every call, because this callback has no server status to show for a file.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Flag the state to reopen track info.
        owner.showingTrackInfo = true;

        // Show the track info dialog.
        owner.showDialog(2);
    }
}
