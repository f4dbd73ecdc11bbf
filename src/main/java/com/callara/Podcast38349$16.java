package com.callara;

/** Shows the track info dialog once the track info arrives */
final class Podcast38349$16 implements TrackInfoListener {
	
	final Podcast38349 this$0;
    
    final AudioItem val$item;

    Podcast38349$16(Podcast38349 podcast, AudioItem item) {
        this$0 = podcast;
        val$item = item;
    }

    /**
     * Fills the track info of the activity and shows it
     * @param trackInfo Information about the track, or null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before showing dialog 2 with the collected track info.
        this$0.removeDialog(3);
        Podcast38349.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, the artist, album and year are blanked so that values from a
        // previous track are not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this dialog is for a single audio item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast38349.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast38349.access$4900(this$0);
        this$0.showDialog(2);
    }
}
