/*
 * Track-info callback that closes dialog 3, stops the refresh animation and fills the podcast's
 * track-info fields, taking the title and description from the item and the artist, album and year
 * from the result, then updates the views and shows dialog 2.
 */
package com.callara;

final class TrackInfoResultListener implements TrackInfoListener {
  final Podcast38375 podcast;
  final AudioItem item;

  TrackInfoResultListener(Podcast38375 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    podcast.removeDialog(3);
    podcast.stopRefreshAnimation();
    podcast.trackInfoTitle = item.title;

    // A null result blanks the artist, album and year instead of leaving the values from an
    // earlier track.
    if (null != trackInfo) {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    } else {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }

    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    // Unlike ShowTrackInfoRunnable, this calls refreshTrackInfo after the fields and views are
    // updated.
    podcast.refreshTrackInfo();
    podcast.showDialog(2);
  }
}
