package com.callara;

/*
 * Receives the track info for an item and shows it in the track info dialog.
 */
final class Podcast38343$16 implements TrackInfoListener {
    /**
     * Keeps the activity and the item so the callback can fill the dialog for the track that asked
     * for it.
     */
    Podcast38343$16(Podcast38343 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    } // Podcast38343$16


    /*
     * Fills the track info fields from the item and, if present, the track info.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Remove the dialog shown while fetching
        podcast.removeDialog(3);

        // Progress stops before any field changes, so it ends even when no track info came back.
        Podcast38343.stopRefreshProgress(podcast);

        // Set class fields: refreshed track info details
        podcast.trackInfoTitle = item.title;
        // A null track info still opens the dialog; only artist, album and year are blanked, while
        // title and description come from the item.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            // Didn't get any metadata
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always blanked here, whether or not track info arrived.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        // Update on-screen values
        Podcast38343.refreshTrackInfoViews(podcast);

        // Set after the views are refreshed, and before the track info state is cleared and the
        // dialog is shown.
        podcast.showingTrackInfo = true;

        Podcast38343.clearTrackInfoState(podcast);

        // Show the track info dialog
        podcast.showDialog(2);

    } // onTrackInfo


    private final Podcast38343 podcast;
    private final AudioItem item;

} // Podcast38343$16
