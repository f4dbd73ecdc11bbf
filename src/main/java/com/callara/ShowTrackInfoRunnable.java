/*
 * Runnable that closes dialog 3, stops the refresh animation and fills the podcast's track-info
 * fields from the audio item, leaving artist, album, year and shoutcast blank, then shows dialog
 * 2.
 */
package com.callara;

final class ShowTrackInfoRunnable implements Runnable {
  final Podcast38375 podcast;
  final AudioItem item;

  ShowTrackInfoRunnable(Podcast38375 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run() {
    podcast.removeDialog(3);
    podcast.stopRefreshAnimation();
    podcast.refreshTrackInfo();
    // The fields are set before updateTrackInfoViews so the views show this item and not the
    // previous one.
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateTrackInfoViews();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
