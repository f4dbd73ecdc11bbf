package com.callara;

/*
 * Receives the track info for an item and shows it in the track info dialog.
 */
final class Podcast38344$16 implements TrackInfoListener {
    /**
     * Keeps the activity and the item so the callback can fill the dialog for the track that asked
     * for it.
     */
    Podcast38344$16(Podcast38344 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    } // Podcast38344$16


    /*
     * Fills the track info fields from the item and, if present, the track info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove the dialog shown while fetching
        podcast.removeDialog(3);

        // Progress stops before any field changes, so it ends even when no track info came back.
        Podcast38344.stopRefreshProgress(podcast);

        // Set class fields: refreshed track info details
        podcast.trackTitle = item.title;
        // A null track info still opens the dialog; only artist, album and year are blanked, while
        // title and description come from the item.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            // Didn't get any metadata
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // Always blanked here, whether or not track info arrived.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;

        // Update on-screen values
        Podcast38344.refreshTrackInfoViews(podcast);

        // Set after the views are refreshed, and before the state is cleared and the dialog is
        // shown.
        podcast.showingTrackInfo = true;

        Podcast38344.clearTrackInfoState(podcast);

        // Show the track info dialog
        podcast.showDialog(2);

    } // onTrackInfo


    private final Podcast38344 podcast;
    private final AudioItem item;

} // Podcast38344$16
