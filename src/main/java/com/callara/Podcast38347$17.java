package com.callara;

/**
 * Runnable that shows the track info dialog with the item's own title and description only.
 * <p/>
 */
final class Podcast38347$17 implements Runnable {

    /**
     * The parent activity.
     */
    final Podcast38347 owner;
    /**
     * The item whose track info is shown.
     */
    final AudioItem item;

    /**
     * Captures the activity and item whose own title and description are shown.
     */
    Podcast38347$17(Podcast38347 aCallaRa, AudioItem anItem) {

        owner = aCallaRa;

        item = anItem;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {

        // Remove the track info progress dialog.
        owner.removeDialog(3);

        owner.stopWebView();
        // Unlike the listener version, output() runs before the fields change and before the flag
        // is set.
        owner.output();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.startWebView();

        // Flag the state to reopen track info.
        owner.showingTrackInfo = true;

        // Show the track info dialog.
        owner.showDialog(2);
    }

}
