package com.callara;

/**
 * Listener that shows the track info dialog once the track info is available.
 * <p/>
 */
final class Podcast38347$16 implements TrackInfoListener {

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
    Podcast38347$16(Podcast38347 aCallaRa, AudioItem anItem) {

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

        // The web view is stopped before the fields change and restarted afterwards, so it shows
        // the new values.
        owner.stopWebView();

        owner.trackInfoTitle = item.title;

        // With no info, the artist, album and year are cleared, so values from an earlier item are
        // not shown.
        if (someInfo != null) {

            owner.trackInfoArtist = someInfo.artist;
            owner.trackInfoAlbum = someInfo.album;
            owner.trackInfoYear = someInfo.year;

        } else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.startWebView();

        // Flag the state to reopen track info.
        owner.showingTrackInfo = true;
        // Runs after the flag is set, so the reopen state is included in the output.
        owner.output();

        // Show the track info dialog.
        owner.showDialog(2);
    }
}
