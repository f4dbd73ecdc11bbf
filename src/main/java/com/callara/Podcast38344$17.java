package com.callara;

/*
 * Shows the track info dialog with only the item's own title and description.
 */
final class Podcast38344$17 implements Runnable {
    /**
     * Used when track info cannot be fetched, so the dialog still opens with what the item itself
     * carries.
     */
    Podcast38344$17(Podcast38344 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    } // Podcast38344$17


    @Override
    public final void run() {
        // Remove the dialog shown while fetching
        podcast.removeDialog(3);

        // Here the state is cleared before the fields are set, while the listener clears it only
        // after refreshing the views.
        Podcast38344.stopRefreshProgress(podcast);
        Podcast38344.clearTrackInfoState(podcast);

        // Set fields to show basic info
        podcast.trackTitle = item.title;
        // Every metadata field is blanked so nothing from an earlier track shows in the dialog.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;

        // Update on-screen values
        Podcast38344.refreshTrackInfoViews(podcast);

        podcast.showingTrackInfo = true;

        // Show the track info dialog
        podcast.showDialog(2);

    } // run


    private final Podcast38344 podcast;
    private final AudioItem item;

} // Podcast38344$17
