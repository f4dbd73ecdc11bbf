/*
 * Runs when track info has loaded. It closes dialog 3 and drops the info task, then fills the
 * activity's trackInfo fields from the captured track and the loaded info, plays, blocks the UI
 * and opens dialog 2.
 */
package com.callara;

final class Podcast38373$16 implements TrackInfoListener {
    final AudioItem val$finalTrackThatNeedsInfo;
    final Podcast38373 podcast38373;

    Podcast38373$16(Podcast38373 podcast38373, AudioItem audioItem) {
        this.podcast38373 = podcast38373;
        val$finalTrackThatNeedsInfo = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo mCurrentTrackInfo) {
        this.podcast38373.removeDialog(3);
        this.podcast38373.destroyTrackInfoTask();
        this.podcast38373.trackInfoTitle = val$finalTrackThatNeedsInfo.title;
        // With null info, artist, album and year become empty strings, so dialog 2 does not show
        // values left over from an earlier track.
        if (mCurrentTrackInfo != null) {
            this.podcast38373.trackInfoArtist = mCurrentTrackInfo.artist;
            this.podcast38373.trackInfoAlbum = mCurrentTrackInfo.album;
            this.podcast38373.trackInfoYear = mCurrentTrackInfo.year;
        } else {
            this.podcast38373.trackInfoArtist = "";
            this.podcast38373.trackInfoAlbum = "";
            this.podcast38373.trackInfoYear = "";
        }
        this.podcast38373.trackInfoShoutcast = "";
        this.podcast38373.trackInfoDescription = val$finalTrackThatNeedsInfo.description;
        this.podcast38373.handleInfoPlay();
        // The flag and UI lock are set before showDialog(2), which comes last.
        this.podcast38373.showingTrackInfo = true;
        this.podcast38373.disableUIWhileInfo();
        this.podcast38373.showDialog(2);
    }
}
